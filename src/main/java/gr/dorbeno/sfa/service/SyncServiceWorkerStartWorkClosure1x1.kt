/*
 * Forwards each WorkJob to the worker, so the call can be passed around as a suspend function
 * value.
 */
package gr.dorbeno.sfa.service

// Reference to SyncServiceWorker.retrieveDownloadEntities
internal class SyncServiceWorkerStartWorkClosure1x1(
    private val worker: SyncServiceWorker
) : suspend (WorkJob) -> Unit {
    override suspend fun invoke(job: WorkJob) {
        return worker.retrieveDownloadEntities(job)
    }
}
