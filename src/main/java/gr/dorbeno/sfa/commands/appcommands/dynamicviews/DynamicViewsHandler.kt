/*
 * Loads the dynamic view reports for an entity on an IO coroutine, caches them, and delivers the
 * result or an error to a listener on the main thread. The combo helpers read only that cache, so
 * they see reports only after a successful load.
 */
package gr.dorbeno.sfa.commands.appcommands.dynamicviews

import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.data.api.entities.DynamicViewReport
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.DataRepository
import gr.dorbeno.sfa.ui.views.combopicker.ComboItem
import gr.dorbeno.sfa.ui.views.combopicker.DefaultComboItem
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DynamicViewsHandler(private val dataRepository: DataRepository) {

    /**
     * Shared cache: the listener receives this same list instance, not a copy.
     */
    private val mReports = ArrayList<DynamicViewReport>()
    private val mSettings: IPreferences = SFAApplication.settings

    fun getReportsList(apiRoot: String, entity: String, reportsListListener: ReportsListRequestListener) {

        GlobalScope.launch(Dispatchers.IO) {

            try {
                // A non-null result from the token refresh ends the request and reports an error to the listener
                val refreshResult = dataRepository.refreshToken()
                if (refreshResult != null) {
                    withContext(Dispatchers.Main) {
                        reportsListListener.onError(null)
                    }
                    return@launch
                }

                // getOrThrow turns a failed result into an exception, which the catch block
                // handles.
                val list = dataRepository.getDynamicViewForEntity(apiRoot, entity).getOrThrow

                // A failure before this point leaves the previously cached reports in place.
                mReports.clear()
                mReports.addAll(list)

                withContext(Dispatchers.Main) {
                    reportsListListener.onReceivedList(mReports)
                }

            } catch (t: Throwable) {
                ErrorReporter.reportError(t)
                withContext(Dispatchers.Main) {
                    reportsListListener.onError(t.message)
                }
            }

        }

    }

    fun getReportsForCombo(): List<ComboItem> {

        return mReports.map { DefaultComboItem(it.name, it.name) }
    }

    fun getReportFromComboItem(comboItem: ComboItem?): DynamicViewReport? {
        // Matches by name, so when names repeat the first report wins. If nothing matches, the
        // result is null.
        return mReports.firstOrNull { it.name == comboItem?.name }
    }
}
