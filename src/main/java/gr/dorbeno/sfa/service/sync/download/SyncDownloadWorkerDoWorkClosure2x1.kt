/*
 * Calls clearSyncFiles on the worker's repository, then evaluates getOrThrow on its result.
 */
package gr.dorbeno.sfa.service.sync.download

internal class SyncDownloadWorkerDoWorkClosure2x1(private val worker: SyncDownloadWorker) : suspend () -> Unit {
    override suspend operator fun invoke() {
        worker.repo.clearSyncFiles().getOrThrow
    }
}
