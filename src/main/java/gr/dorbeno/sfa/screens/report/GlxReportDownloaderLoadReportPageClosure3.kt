package gr.dorbeno.sfa.screens.report

import gr.dorbeno.sfa.data.api.entities.ReportPageResponse
import kotlinx.coroutines.CoroutineScope

/** Hands a downloaded report page to the listener, if one is set. */
internal class GlxReportDownloaderLoadReportPageClosure3(
    private val downloader: GlxReportDownloader,
    private val report: ReportPageResponse
) : suspend (CoroutineScope) -> Unit? {

    /**
     * Returns null when no listener is set, so the page is dropped silently instead of failing.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit? =
        downloader.mListener?.onReportDownloaded(report)
}
