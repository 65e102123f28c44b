package gr.dorbeno.sfa.service.sync.download

import android.content.Context
import gr.dorbeno.sfa.service.sync.SyncCommunications
import kotlinx.coroutines.CoroutineScope

/**
 * Follows the commands sent to the download for as long as the worker runs: a Cancel marks the
 * worker cancelled, so its next cancellation check stops the work, and a progress request
 * republishes the current progress even when it has not changed. Retries are picked up by the
 * sections that wait for them (waitForAction).
 */
internal class SyncDownloadWorkerStartListeningToCommandsClosure(
    private val worker: SyncDownloadWorker,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SyncCommunications.commandFlow.collect { command ->
            when (command) {
                is DownloadCommand.Cancel -> worker.isCancelled = true
                is DownloadCommand.RequestProgress -> {
                    worker.lastPublishedProgress = null
                    worker.publishProgress(context)
                }
                is DownloadCommand.Retry -> Unit
            }
        }
    }
}
