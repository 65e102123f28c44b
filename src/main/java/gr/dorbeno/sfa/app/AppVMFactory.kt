/*
 * Builds every ViewModel that screens request through ViewModelProvider, giving each a freshly
 * built repository that shares the factory's database, file managers, preferences, API client and
 * Bluetooth manager. create matches the requested class exactly, picks a repository by a string
 * tag, and calls buildRepo, which constructs that repository and casts it to whatever type the
 * ViewModel constructor expects. Screen-specific input travels as an optional Intent and Bundle
 * held by the factory. withIntent and withArgs return copies carrying new values, so a caller sets
 * them before handing the factory to ViewModelProvider. Unknown classes or tags fail with a
 * RuntimeException.
 */
package gr.dorbeno.sfa.app

import android.app.Application
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import gr.dorbeno.sfa.activities.calendar.viewmodels.CalendarViewModel
import gr.dorbeno.sfa.activities.errors.viewmodels.ErrorDisplayViewModel
import gr.dorbeno.sfa.activities.errors.viewmodels.ErrorsListViewModel
import gr.dorbeno.sfa.activities.errors.viewmodels.ErrorsViewModel
import gr.dorbeno.sfa.activities.flowchart.repos.FlowChartRepository
import gr.dorbeno.sfa.activities.flowchart.viewmodels.FlowChartViewModel
import gr.dorbeno.sfa.activities.items.viewmodels.ItemAttributesViewModel
import gr.dorbeno.sfa.activities.items.viewmodels.ItemBalanceViewModel
import gr.dorbeno.sfa.activities.items.viewmodels.ItemLinksViewModel
import gr.dorbeno.sfa.activities.login.viewmodels.LoginViewModel
import gr.dorbeno.sfa.activities.main.viewmodels.MainViewModel
import gr.dorbeno.sfa.activities.pdf_catalogue.viewmodels.PDFCatalogueViewModel
import gr.dorbeno.sfa.activities.pdfsignature.repos.PDFRepository
import gr.dorbeno.sfa.activities.pdfsignature.viewmodels.PdfSignViewModel
import gr.dorbeno.sfa.activities.pos.viewmodels.POSViewModel
import gr.dorbeno.sfa.activities.questionnaires.viewmodels.QuestionsViewModel
import gr.dorbeno.sfa.activities.reports.viewmodels.InsightsViewModel
import gr.dorbeno.sfa.activities.reports.viewmodels.ReportViewModel
import gr.dorbeno.sfa.activities.settings.viewmodels.SettingsViewModel
import gr.dorbeno.sfa.activities.shifts.viewmodels.ShiftViewModel
import gr.dorbeno.sfa.activities.sync.viewmodels.SyncViewModel
import gr.dorbeno.sfa.activities.webboards.viewmodels.WebBoardViewModel
import gr.dorbeno.sfa.data.api.AppClient
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.AppRepository
import gr.dorbeno.sfa.data.repos.CalendarRepository
import gr.dorbeno.sfa.data.repos.DetailsRepository
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.data.repos.DynamicViewRepository
import gr.dorbeno.sfa.data.repos.ErrorsRepository
import gr.dorbeno.sfa.data.repos.ItemRepository
import gr.dorbeno.sfa.data.repos.ListRepository
import gr.dorbeno.sfa.data.repos.LoginRepository
import gr.dorbeno.sfa.data.repos.MainRepository
import gr.dorbeno.sfa.data.repos.POSRepository
import gr.dorbeno.sfa.data.repos.QuestionnaireRepository
import gr.dorbeno.sfa.data.repos.ReportRepository
import gr.dorbeno.sfa.data.repos.SettingsRepository
import gr.dorbeno.sfa.data.repos.ShiftRepository
import gr.dorbeno.sfa.data.repos.SyncRepository
import gr.dorbeno.sfa.data.repos.WebBoardRepository
import gr.dorbeno.sfa.screens.details.DetailsViewModel
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel
import gr.dorbeno.sfa.screens.document.viewmodels.FastPolicySelectViewModel
import gr.dorbeno.sfa.screens.document.viewmodels.OpenDocumentsViewModel
import gr.dorbeno.sfa.screens.dynamicviews.DynamicViewViewModel
import gr.dorbeno.sfa.screens.list.ListViewModel
import gr.dorbeno.sfa.service.ServiceInteractions

/**
 * The same db, prefs, client and btm instances are handed to every repository built here, so all
 * ViewModels made by one factory share them. Of the three FileManager parameters, fm reaches every
 * repository and dFm reaches only ListRepository. intent and args default to null and are set
 * through withIntent and withArgs.
 */
class AppVMFactory(
    private val application: SFAApplication,
    private val db: DBManager,
    private val fm: FileManager,
    private val dFm: FileManager,
    private val cFm: FileManager,
    private val prefs: IPreferences,
    private val client: AppClient,
    private val serviceInteractions: ServiceInteractions,
    private val btm: BTManager,
    private val intent: Intent? = null,
    private val args: Bundle? = null
) : ViewModelProvider.Factory {

    /**
     * ViewModelProvider calls this when its store has no instance for the requested class yet. The
     * unchecked cast at the end holds because each branch builds exactly the class it tested for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Matching uses == on Class objects, so a subclass of a listed ViewModel falls through to
        // the error branch rather than being built as its parent. Each branch calls buildRepo
        // anew, so two ViewModels never receive the same repository object, even when they use the
        // same tag.
        val viewModel =
            if (modelClass == ListViewModel::class.java) {
                // serviceInteractions reaches only four view models: this one, LoginViewModel,
                // DocumentViewModel and DetailsViewModel.
                ListViewModel(application, buildRepo("ListRepository"), serviceInteractions)
            } else if (modelClass == LoginViewModel::class.java) {
                LoginViewModel(application, buildRepo("LoginRepository"), serviceInteractions)
            } else if (modelClass == MainViewModel::class.java) {
                MainViewModel(application, buildRepo("MainRepository"))
            } else if (modelClass == SettingsViewModel::class.java) {
                SettingsViewModel(application, buildRepo("SettingsRepository"), true)
            } else if (modelClass == DocumentViewModel::class.java) {
                // Gets whatever intent the factory holds, which is null unless withIntent was
                // called first.
                DocumentViewModel(application, buildRepo("DocumentRepository"), intent, serviceInteractions)
            } else if (modelClass == gr.dorbeno.sfa.screens.details.DetailsViewModel::class.java) {
                DetailsViewModel(application, serviceInteractions, buildRepo("DetailsRepository"), intent)
            } else if (modelClass == ReportViewModel::class.java) {
                ReportViewModel(application, buildRepo("ReportRepository"), intent)
            } else if (modelClass == WebBoardViewModel::class.java) {
                WebBoardViewModel(application, buildRepo("WebBoardRepository"), intent)
            } else if (modelClass == DynamicViewViewModel::class.java) {
                DynamicViewViewModel(application, buildRepo("DynamicViewRepository"), intent)
            } else if (modelClass == ErrorsViewModel::class.java) {
                // ErrorsViewModel, ErrorsListViewModel and ErrorDisplayViewModel each get their
                // own ErrorsRepository. Of the three, only the display view model takes args.
                ErrorsViewModel(application, buildRepo("ErrorsRepository"))
            } else if (modelClass == ErrorsListViewModel::class.java) {
                ErrorsListViewModel(application, buildRepo("ErrorsRepository"))
            } else if (modelClass == ErrorDisplayViewModel::class.java) {
                ErrorDisplayViewModel(application, buildRepo("ErrorsRepository"), args)
            } else if (modelClass == ShiftViewModel::class.java) {
                ShiftViewModel(application, buildRepo("ShiftRepository"))
            } else if (modelClass == PdfSignViewModel::class.java) {
                // The PdfSignRepository tag yields a PDFRepository. PDFCatalogueViewModel below
                // uses the same tag.
                PdfSignViewModel(application, buildRepo("PdfSignRepository"))
            } else if (modelClass == PDFCatalogueViewModel::class.java) {
                PDFCatalogueViewModel(application, buildRepo("PdfSignRepository"), intent)
            } else if (modelClass == QuestionsViewModel::class.java) {
                // Unlike the other args consumers, which accept a null Bundle, this one requires
                // it. If withArgs was never called or was given null, creation throws a
                // NullPointerException with the message below instead of building the view model.
                QuestionsViewModel(
                    application,
                    buildRepo("QuestionnaireRepository"),
                    args ?: throw NullPointerException("Fragment arguments must not be null"))
            } else if (modelClass == FlowChartViewModel::class.java) {
                FlowChartViewModel(application, buildRepo("FlowChartRepository"), intent)
            } else if (modelClass == CalendarViewModel::class.java) {
                CalendarViewModel(application, buildRepo("CalendarRepository"), intent)
            } else if (modelClass == POSViewModel::class.java) {
                POSViewModel(application, buildRepo("POSRepository"), intent)
            } else if (modelClass == OpenDocumentsViewModel::class.java) {
                // OpenDocumentsViewModel and FastPolicySelectViewModel read args, while
                // DocumentViewModel above reads intent. All three use the DocumentRepository tag
                // but get separate instances.
                OpenDocumentsViewModel(application, buildRepo("DocumentRepository"), args)
            } else if (modelClass == FastPolicySelectViewModel::class.java) {
                FastPolicySelectViewModel(application, buildRepo("DocumentRepository"), args)
            } else if (modelClass == ItemBalanceViewModel::class.java) {
                ItemBalanceViewModel(application, buildRepo("ItemRepository"), args)
            } else if (modelClass == ItemAttributesViewModel::class.java) {
                ItemAttributesViewModel(application, buildRepo("ItemRepository"), args)
            } else if (modelClass == ItemLinksViewModel::class.java) {
                ItemLinksViewModel(application, buildRepo("ItemRepository"), args)
            } else if (modelClass == InsightsViewModel::class.java) {
                InsightsViewModel(application, buildRepo("ReportRepository"), args)
            } else if (modelClass == SyncViewModel::class.java) {
                SyncViewModel(application, buildRepo("SyncRepository"), intent)
            } else if (modelClass == gr.dorbeno.sfa.main.viewmodels.MainViewModel::class.java) {
                // This is a second MainViewModel from a different package. Like the imported one
                // it is built on MainRepository, but it also takes AppDispatchers.
                gr.dorbeno.sfa.main.viewmodels.MainViewModel(application, buildRepo("MainRepository"), AppDispatchers)
            } else {
                // Reached for any class not listed above, including a subclass of a listed one.
                throw RuntimeException("Class $modelClass not supported")
            }
        return viewModel as T
    }

    /**
     * T is inferred from the parameter type of the ViewModel constructor at each call site, not
     * from the tag. The cast to T inside is unchecked because of erasure. So if a tag built a
     * repository of the wrong type, the ClassCastException would surface at the call in create,
     * not here.
     */
    private fun <T : AppRepository> buildRepo(tag: String): T {
        @Suppress("UNCHECKED_CAST")
        return when (tag) {
            "LoginRepository" -> {
                LoginRepository(application, db, fm, prefs, client, btm) as T
            }

            "MainRepository" -> {
                MainRepository(application, db, fm, prefs, client, btm) as T
            }

            "ListRepository" -> {
                // The only repository that receives dFm in addition to fm.
                ListRepository(application, db, fm, dFm, prefs, client, btm) as T
            }

            "SettingsRepository" -> {
                SettingsRepository(application, db, fm, prefs, client, btm) as T
            }

            "DocumentRepository" -> {
                DocumentRepository(application, db, fm, prefs, client, btm) as T
            }

            "DetailsRepository" -> {
                DetailsRepository(application, db, fm, prefs, client, btm) as T
            }

            "ReportRepository" -> {
                ReportRepository(application, db, fm, prefs, client, btm) as T
            }

            "SyncRepository" -> {
                // The only repository here built without btm.
                SyncRepository(application, db, fm, prefs, client) as T
            }

            "WebBoardRepository" -> {
                WebBoardRepository(application, db, fm, prefs, client, btm) as T
            }

            "DynamicViewRepository" -> {
                DynamicViewRepository(application, db, fm, prefs, client, btm) as T
            }

            "ErrorsRepository" -> {
                // ErrorsRepository, ShiftRepository, PDFRepository and QuestionnaireRepository
                // take AppDispatchers as an extra argument; the other repositories here do not.
                ErrorsRepository(application, db, fm, prefs, client, btm, AppDispatchers) as T
            }

            "ShiftRepository" -> {
                ShiftRepository(application, db, fm, prefs, client, btm, AppDispatchers) as T
            }

            "PdfSignRepository" -> {
                // Tag and class differ here: "PdfSignRepository" builds a PDFRepository.
                PDFRepository(application, db, fm, prefs, client, btm, AppDispatchers) as T
            }

            "QuestionnaireRepository" -> {
                QuestionnaireRepository(application, db, fm, prefs, client, btm, AppDispatchers) as T
            }

            "FlowChartRepository" -> {
                FlowChartRepository(application, db, fm, prefs, client, btm) as T
            }

            "CalendarRepository" -> {
                CalendarRepository(application, db, fm, prefs, client, btm) as T
            }

            "POSRepository" -> {
                POSRepository(application, db, fm, prefs, client, btm) as T
            }

            "ItemRepository" -> {
                ItemRepository(application, db, fm, prefs, client, btm) as T
            }

            else -> {
                // An unrecognised tag, such as a misspelling in create, fails only at run time,
                // when that ViewModel is first requested.
                throw RuntimeException("Repository $tag not found")
            }
        }
    }

    /**
     * Returns a new factory with intent replaced and every other field, args included, carried
     * over. The receiver is left unchanged, so chaining withIntent(i).withArgs(b) yields a factory
     * holding both.
     */
    fun withIntent(intent: Intent): AppVMFactory {
        return AppVMFactory(
            application,
            db,
            fm,
            dFm,
            cFm,
            prefs,
            client,
            serviceInteractions,
            btm = btm,
            intent = intent,
            args = args
        )
    }

    /**
     * Makes the same copy as withIntent but replaces args instead. Passing null clears them, after
     * which creating a QuestionsViewModel throws.
     */
    fun withArgs(arguments: Bundle?): AppVMFactory {
        return AppVMFactory(
            application,
            db,
            fm,
            dFm,
            cFm,
            prefs,
            client,
            serviceInteractions,
            btm = btm,
            intent = intent,
            args = arguments
        )
    }
}
