/*
 * Fetches pages of a server-side report and reports progress to an optional listener. Loading runs
 * in GlobalScope coroutines on the IO dispatcher, and the listener calls made in this class run on
 * the UI dispatcher. info must be set before any page is loaded or measured, because
 * loadReportPage and currentPageWidth dereference it with !!. currentPage is 1-based and holds the
 * last requested page.
 */
package gr.dorbeno.sfa.screens.report

import gr.dorbeno.sfa.commands.appcommands.reports.ReportCommand
import gr.dorbeno.sfa.activities.reports.model.ReportData
import gr.dorbeno.sfa.data.api.entities.ReportPageResponse
import gr.dorbeno.sfa.data.repos.ReportRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GlxReportDownloader(internal val command: ReportCommand,
                          internal val data: CursorRow,
                          internal val dm: ReportRepository) {
    var info: ReportData? = null
        internal set
    var currentPage = 1
        private set
    /**
     * Internal so the helper classes in this package can reach it; while it is null, listener
     * callbacks are skipped.
     */
    internal var mListener: ReportDownloadListener? = null

    val pageCount: Int
        get() = if (info == null || info!!.pages == null) {
            0
        } else info!!.pages.size

    val currentPageWidth: Int
        get() = info!!.pages[currentPage - 1].width.toInt() + 1

    fun download() {
        GlobalScope.launch(AppDispatchers.IO, block = GlxReportDownloaderDownloadClosure(this))
    }

    fun callReport(page: Int) {
        GlobalScope.launch(AppDispatchers.IO) {
            try {
                withContext(AppDispatchers.UI) {
                    mListener?.onLoadingStarted()
                }

                loadReportPage(page)
            } catch (e: Throwable) {
                withContext(AppDispatchers.UI) {
                    mListener?.onReportError(e)
                    ErrorReporter.reportError(e)
                }
            }
        }
    }

    suspend fun loadReportPage(page: Int) {
        withContext(AppDispatchers.UI) {
            mListener?.onLoadingStarted()
        }

        currentPage = page
        val reportPage = dm.getReportPage(info!!.uri, currentPage).getOrThrow
        // The whole report is also kept as a PDF in the cache, named after the document.
        dm.downloadReport(info!!.uri, "${info!!.documentId}.pdf")

        withContext(AppDispatchers.UI, GlxReportDownloaderLoadReportPageClosure3(this, reportPage))
    }

    /**
     * Builds a body such as {"filters":[{"region":"north"}]}, with one single-key object per
     * parameter pair so repeated keys stay separate entries; returns null after reporting a
     * JSONException.
     */
    fun reportPostParams(): String? {
        try {
            val reportParams = JSONArray()

            for (param in command.params) {
                reportParams.put(JSONObject().put(param.first, param.second))
            }

            val postData = JSONObject()
            postData.put("filters", reportParams)

            return postData.toString()
        } catch (e: JSONException) {
            ErrorReporter.reportError(e)
            return null
        }

    }

    fun setDownloadListener(listener: ReportDownloadListener) {
        mListener = listener
    }


    interface ReportDownloadListener {
        fun onLoadingStarted()
        fun onReportDownloaded(result: ReportPageResponse)
        fun onReportError(error: Throwable)
    }
}
