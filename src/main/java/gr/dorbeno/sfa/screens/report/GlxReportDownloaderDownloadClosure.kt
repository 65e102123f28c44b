/*
 * Runs a report download as a suspend lambda: a UI-dispatcher closure first, then post parameters
 * resolved against the downloader's row, a report-info fetch and a page-1 load; any throwable goes
 * to a second UI closure.
 */
package gr.dorbeno.sfa.screens.report

import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/** Downloads the report metadata, then reads the first page once a document id and uri are known. */
internal class GlxReportDownloaderDownloadClosure(
    internal val downloader: GlxReportDownloader
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            withContext(AppDispatchers.UI, GlxReportDownloaderDownloadClosure1x1(this))
            val params = DataBindingResolver.resolveEverything(downloader.reportPostParams(), RowColumnBrowser(downloader.data))
            // Null or blank parameters end the download silently, running no error closure.
            if (params.isNullOrBlank()) return
            val result = downloader.dm.getReportInfo(downloader.command.reportPath, downloader.command.pdf, params)
            if (result.hasError) {
                throw result.error
            }
            downloader.info = result.value
            // Page 1 loads only when both documentId and uri are non-blank; otherwise only the
            // info is stored.
            if (result.value.documentId.isNotBlank() && result.value.uri.isNotBlank()) {
                downloader.loadReportPage(1)
            }
        } catch (error: Throwable) {
            withContext(AppDispatchers.UI, GlxReportDownloaderDownloadClosure1x2(this, error))
        }
    }
}
