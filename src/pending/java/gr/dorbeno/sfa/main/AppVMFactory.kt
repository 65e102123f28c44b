/*
 * Builds the app's ViewModels on demand for the AndroidX ViewModelProvider and gives each one a
 * repository made from one shared set of dependencies. create chooses a ViewModel by the requested
 * class, asks buildRepo for a repository by string tag, and casts both results without a check.
 * Every repository gets the application, database manager, file manager, preferences, client and
 * dispatchers; only ListRepository also gets dFm. withIntent returns a copy that carries an
 * Intent, which the screen-level ViewModels receive.
 */
package gr.dorbeno.sfa.main

import android.content.Intent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import gr.dorbeno.sfa.activities.login.viewmodels.LoginViewModel
import gr.dorbeno.sfa.activities.login.viewmodels.LoginViewModelImpl
import gr.dorbeno.sfa.activities.reports.viewmodels.ReportViewModel
import gr.dorbeno.sfa.activities.settings.viewmodels.SettingsViewModel
import gr.dorbeno.sfa.activities.settings.viewmodels.SettingsViewModelImpl
import gr.dorbeno.sfa.activities.webboards.viewmodels.WebBoardViewModel
import gr.dorbeno.sfa.data.api.AppClient
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.DetailsRepository
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.data.repos.DynamicViewRepository
import gr.dorbeno.sfa.data.repos.IRepository
import gr.dorbeno.sfa.data.repos.ListRepository
import gr.dorbeno.sfa.data.repos.LoginRepository
import gr.dorbeno.sfa.data.repos.LoginRepositoryImpl
import gr.dorbeno.sfa.data.repos.MainRepository
import gr.dorbeno.sfa.data.repos.ReportRepository
import gr.dorbeno.sfa.data.repos.SettingsRepository
import gr.dorbeno.sfa.data.repos.SettingsRepositoryImpl
import gr.dorbeno.sfa.data.repos.WebBoardRepository
import gr.dorbeno.sfa.main.viewmodels.IFirstScreenViewModel
import gr.dorbeno.sfa.main.viewmodels.MainViewModel
import gr.dorbeno.sfa.screens.details.DetailsViewModel
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel
import gr.dorbeno.sfa.screens.dynamicviews.DynamicViewViewModel
import gr.dorbeno.sfa.screens.list.ListViewModel
import gr.dorbeno.sfa.app.IDispatchers

/**
 * Holds the dependencies passed to every repository it builds. Two FileManager instances are kept
 * because ListRepository takes both, while all other repositories take only fm. intent stays null
 * unless the factory was made through withIntent.
 */
class AppVMFactory(
    private val application: SFAApplication,
    private val db: DBManager,
    private val fm: FileManager,
    private val dFm: FileManager,
    private val prefs: IPreferences,
    private val client: AppClient,
    private val dispatchers: IDispatchers,
    private val intent: Intent? = null
) : ViewModelProvider.Factory {
    // Provides a ViewModel instance depending on the requested class.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The when compares Class objects for equality, so only the exact classes listed match. A
        // subclass, or any class not listed, falls through to the RuntimeException. The final cast
        // to T is unchecked, so each branch must return a type that can be assigned to the class
        // it matches.
        return when (modelClass) {
            ListViewModel::class.java -> ListViewModel(
                application,
                buildRepo("ListRepository") as ListRepository,
                dispatchers
            )
            // Requesting either the interface or the implementation class returns a
            // LoginViewModelImpl, so lookups by interface type also work.
            LoginViewModelImpl::class.java, LoginViewModel::class.java -> LoginViewModelImpl(
                application,
                buildRepo("LoginRepository") as LoginRepository,
                dispatchers
            )
            // A request for IFirstScreenViewModel is served by MainViewModel, the same as a
            // request for MainViewModel itself.
            MainViewModel::class.java, IFirstScreenViewModel::class.java -> MainViewModel(
                application,
                buildRepo("MainRepository") as MainRepository,
                dispatchers
            )
            // Unlike the other branches, this one passes a fixed true as a fourth constructor
            // argument.
            SettingsViewModelImpl::class.java, SettingsViewModel::class.java -> SettingsViewModelImpl(
                application,
                buildRepo("SettingsRepository") as SettingsRepository,
                dispatchers,
                true
            )

            // Document Module
            DocumentViewModel::class.java -> DocumentViewModel(
                application,
                buildRepo("DocumentRepository") as DocumentRepository,
                dispatchers,
                intent
            )
            // This branch and the ones below pass intent through the same way. It is null when the
            // factory was not built with withIntent.
            DetailsViewModel::class.java -> DetailsViewModel(
                application,
                buildRepo("DetailsRepository") as DetailsRepository,
                dispatchers,
                intent
            )

            ReportViewModel::class.java -> ReportViewModel(
                application,
                buildRepo("ReportRepository") as ReportRepository,
                dispatchers,
                intent
            )

            WebBoardViewModel::class.java -> WebBoardViewModel(
                application,
                buildRepo("WebBoardRepository") as WebBoardRepository,
                dispatchers,
                intent
            )

            DynamicViewViewModel::class.java -> DynamicViewViewModel(
                application,
                buildRepo("DynamicViewRepository") as DynamicViewRepository,
                dispatchers,
                intent
            )

            else -> throw RuntimeException("Class $modelClass not supported")
        } as T
    }

    /**
     * The tag must match one of these literal strings exactly, or a RuntimeException is thrown.
     * Each call builds a new repository, with no caching. The return value is cast to T without a
     * check, so the caller's expected type must match the repository the tag builds.
     */
    fun <T : IRepository> buildRepo(tag: String): T {
        return when (tag) {
            "ListRepository" -> ListRepository(application, db, fm, dFm, prefs, client, dispatchers)
            "LoginRepository" -> LoginRepositoryImpl(application, db, fm, prefs, client, dispatchers)
            "MainRepository" -> MainRepository(application, db, fm, prefs, client, dispatchers)
            "SettingsRepository" -> SettingsRepositoryImpl(
                application,
                db,
                fm,
                prefs,
                client,
                dispatchers
            )
            "DocumentRepository" -> DocumentRepository(application, db, fm, prefs, client, dispatchers)
            "DetailsRepository" -> DetailsRepository(application, db, fm, prefs, client, dispatchers)
            "ReportRepository" -> ReportRepository(application, db, fm, prefs, client, dispatchers)
            "WebBoardRepository" -> WebBoardRepository(application, db, fm, prefs, client, dispatchers)
            "DynamicViewRepository" -> DynamicViewRepository(application, db, fm, prefs, client, dispatchers)
            else -> throw RuntimeException("Repository $tag not found")
        } as T
    }

    /**
     * Returns a new factory with the same dependencies plus the given Intent and leaves this
     * instance unchanged.
     */
    fun withIntent(intent: Intent): AppVMFactory = AppVMFactory(
        application,
        db,
        fm,
        dFm,
        prefs,
        client,
        dispatchers,
        intent
    )
}
