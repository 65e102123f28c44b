package gr.dorbeno.sfa.service

import kotlinx.coroutines.CoroutineScope

// Executes the queued jobs one after the other until the channel is closed
internal class SyncServiceWorkerSpecialInlinedMapLambda1(
    private val worker: SyncServiceWorker
) : suspend (CoroutineScope) -> Unit {
    /**
     * The loop suspends while the channel is empty and ends only when it is closed, so jobs never
     * run concurrently.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        for (job in worker.jobChannel) {
            worker.executeJob(job)
        }
    }
}
