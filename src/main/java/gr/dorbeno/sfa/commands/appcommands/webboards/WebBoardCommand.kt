/*
 * Opens a web dashboard for the entity named in the passed params, after loading that entity's
 * dashboards from the repository. With exactly one dashboard it opens WebBoardActivity at once;
 * with several it first shows a picker; with none it raises an error that the catch block reports.
 * The loading indicator is switched on at the start and switched off when an error is caught,
 * before the picker appears, or after the activity is started. Parcel state is url, title,
 * entityParam, actions and requestParams, and the protected parcel constructor must read them in
 * the same order writeToParcel writes them.
 */
package gr.dorbeno.sfa.commands.appcommands.webboards

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

import androidx.appcompat.app.AppCompatActivity

import gr.dorbeno.sfa.activities.webboards.WebBoardActivity
import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DataRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.loading.LoadingIndicator
import gr.dorbeno.sfa.ui.views.combopicker.ComboPickerFragment
import gr.dorbeno.sfa.ui.views.combopicker.DefaultComboItem
import gr.dorbeno.sfa.utils.errors.ErrorReporter

open class WebBoardCommand : AppCommand {

    /**
     * Resolved lazily, on the first translation.
     */
    private val translator: Translator by lazy { Localization }

    var url: String? = null
    var title: String? = null
    var entityParam: ViewEntity? = null
    val actions: ArrayList<ContextAction>

    /**
     * Travels through the parcel as an untyped map, hence the casts in the reading and writing
     * code.
     */
    val requestParams = mutableMapOf<String,String>()

    protected constructor(parcel: Parcel) : super(parcel) {
        url = parcel.readString()
        title = parcel.readString()
        entityParam = parcel.readParcelable(ViewEntity::class.java.classLoader)
        actions = parcel.createTypedArrayList(ContextAction.CREATOR)!!
        // Fills the existing map rather than creating one; passing null means the default class
        // loader is used.
        parcel.readMap(requestParams as MutableMap<Any?, Any?>, null)
    }

    /**
     * Only the path is set; url, title and entityParam stay null and actions starts empty.
     */
    constructor(path: String) : super(path) {
        this.actions = arrayListOf()
    }

    /**
     * Swaps the list's contents in place, so the actions field keeps the same list object.
     */
    fun setActions(actions: ArrayList<ContextAction>?) {
        val newActions = actions!!
        this.actions.clear()
        this.actions.addAll(newActions)
    }

    override fun execute(activity: AppCompatActivity, params: ArrayList<PassedParamForCommand>, contextRow: CursorRow?, noHistory: Boolean, dm: DataRepository, requestCode: Int?) {
        try {
            LoadingIndicator.setLoading("", true)
            // The parameter name is matched case-insensitively and the first match wins; if it is
            // missing, the Throwable goes to the catch block below.
            val entityName = params.find { it.name.equals("entityName", true) }?.value
                    ?: throw Throwable(translator.translate("Το όνομα οντότητας δεν ορίστηκε, βεβαιωθείτε ότι η ρύθμισή σας είναι σωστή"))

            // Returns a map keyed by dashboard id; a failed load becomes a Throwable carrying the
            // translated message.
            dm.getDashboardsForEntitySync(entity = entityName)
                    .getOrThrow(translator.translate("Σφάλμα κατά τη φόρτωση δεδομένων οντότητας"))
                    .let {
                        when {
                            // The message is formatted with the entity name.
                            it.size == 0 -> throw Throwable(translator.translate("Δεν βρέθηκαν οντότητες του συγκεκριμένου τύπου %s", entityName))
                            it.size == 1 -> {
                                // The map key is used as the dashboard id. In the picker branch
                                // it also becomes the item id passed to showReport.
                                val dashboardId = it.entries.firstOrNull()?.key
                                dashboardId?.let { dashboardId -> showReport(activity, dashboardId, noHistory) }
                            }
                            else -> {
                                // The indicator is hidden here because the next step waits on the
                                // user instead of on loading.
                                LoadingIndicator.setLoading("", false)
                                val items = it.map { entry -> DefaultComboItem(entry.key, entry.value) }
                                // Each map entry becomes a picker item. For example, {"a"→x,
                                // "b"→y} gives two items, and picking the second one opens
                                // dashboard "b".
                                ComboPickerFragment.getInstance(translator.translate("Ταμπλό"), items).setOnValuePickedListener { pickedItem ->
                                    showReport(activity, pickedItem.id, noHistory)
                                }.show(activity.supportFragmentManager)
                            }
                        }
                    }
        } catch (e: Throwable) {
            // Catches both the errors thrown above and load failures, and hides the indicator so
            // it does not stay visible.
            ErrorReporter.reportError(e)
            LoadingIndicator.setLoading("", false)
        }
    }

    private fun showReport(activity: AppCompatActivity, dashboardId: String, noHistory: Boolean) {
        // The intent carries this command and the chosen dashboard id.
        val i = WebBoardActivity.newInstance(activity, this, dashboardId)
        if (noHistory) {
            // Assigning the flag replaces any flags already set on the intent.
            i.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        }
        activity.startActivity(i)
        // The indicator is hidden only after the activity has been started.
        LoadingIndicator.setLoading("", false)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The superclass state goes first, matching the super(parcel) call in the parcel
        // constructor.
        writeParcel(dest)
        dest.writeString(url)
        dest.writeString(title)
        dest.writeParcelable(entityParam, flags)
        dest.writeTypedList(actions)
        dest.writeMap(requestParams as Map<Any?, Any?>)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<WebBoardCommand> {
        override fun createFromParcel(parcel: Parcel) = WebBoardCommand(parcel)

        override fun newArray(size: Int): Array<WebBoardCommand?> = arrayOfNulls(size)

    }
}
