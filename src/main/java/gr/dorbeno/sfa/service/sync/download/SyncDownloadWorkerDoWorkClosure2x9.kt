/*
 * Calls replaceDatabase on the worker's repository and evaluates getOrThrow on the returned value.
 */
package gr.dorbeno.sfa.service.sync.download

internal class SyncDownloadWorkerDoWorkClosure2x9(private val worker: SyncDownloadWorker) : suspend () -> Unit {
    override suspend operator fun invoke() {
        worker.repo.replaceDatabase().getOrThrow
    }
}
