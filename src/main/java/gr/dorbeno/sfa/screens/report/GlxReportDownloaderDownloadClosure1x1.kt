/*
 * Suspend block that tells the downloader's listener that loading has started, returning null when
 * no listener is set.
 */
package gr.dorbeno.sfa.screens.report

import kotlinx.coroutines.CoroutineScope

internal class GlxReportDownloaderDownloadClosure1x1(private val closure: GlxReportDownloaderDownloadClosure) :
    suspend (CoroutineScope) -> Unit? {

    override suspend fun invoke(scope: CoroutineScope): Unit? {
        return closure.downloader.mListener?.onLoadingStarted()
    }
}
