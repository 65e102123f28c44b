package gr.dorbeno.sfa.service.sync_old

import kotlinx.coroutines.CoroutineScope

// Executes queued jobs one after another until the job channel is closed
internal class SyncServiceWorkerSpecialInlinedMapLambda1(
    private val worker: SyncServiceWorker
) : suspend (CoroutineScope) -> Unit {

    /**
     * Runs jobs strictly one at a time in arrival order, and returns only when jobChannel is
     * closed.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        for (job in worker.jobChannel) {
            worker.executeJob(job)
        }
    }
}
