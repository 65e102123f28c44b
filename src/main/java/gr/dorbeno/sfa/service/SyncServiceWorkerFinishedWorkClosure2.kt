package gr.dorbeno.sfa.service

import kotlinx.coroutines.CoroutineScope

// Tells the registered client, if any, that the sync succeeded
internal class SyncServiceWorkerFinishedWorkClosure2(
    private val worker: SyncServiceWorker
) : suspend (CoroutineScope) -> Unit? {
    /**
     * Returns null when no client is registered, so the result is not guaranteed to reach anyone.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        return worker.client?.syncFinished(true)
    }
}
