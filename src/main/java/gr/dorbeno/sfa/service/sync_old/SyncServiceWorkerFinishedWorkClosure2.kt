/*
 * Suspend function that reports a successful finish to the worker's current client, doing nothing
 * without one.
 */
package gr.dorbeno.sfa.service.sync_old

import kotlinx.coroutines.CoroutineScope

internal class SyncServiceWorkerFinishedWorkClosure2(
    private val worker: SyncServiceWorker
) : suspend (CoroutineScope) -> Unit? {

    override suspend fun invoke(scope: CoroutineScope): Unit? =
        worker.client?.syncFinished(true)
}
