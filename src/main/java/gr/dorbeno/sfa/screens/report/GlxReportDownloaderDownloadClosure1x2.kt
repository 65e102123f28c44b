/*
 * Suspend block that passes a captured error to the downloader's listener; with no listener set,
 * nothing is called and null is returned.
 */
package gr.dorbeno.sfa.screens.report

import kotlinx.coroutines.CoroutineScope

internal class GlxReportDownloaderDownloadClosure1x2(private val closure: GlxReportDownloaderDownloadClosure,
                                                     private val error: Throwable) :
    suspend (CoroutineScope) -> Unit? {

    override suspend fun invoke(scope: CoroutineScope): Unit? {
        return closure.downloader.mListener?.onReportError(error)
    }
}
