/*
 * Adapts the worker's method into a suspend function over WorkJob, passing each job through
 * unchanged.
 */
package gr.dorbeno.sfa.service.sync_old

// Reference to SyncServiceWorker.retrieveDownloadEntities
internal class SyncServiceWorkerStartWorkClosure1x1(
    private val worker: SyncServiceWorker
) : suspend (WorkJob) -> Unit {

    override suspend fun invoke(job: WorkJob) {
        worker.retrieveDownloadEntities(job)
    }
}
