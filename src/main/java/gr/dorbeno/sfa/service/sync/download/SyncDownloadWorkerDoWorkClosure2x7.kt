/*
 * Calls the repository's moveData step and evaluates getOrThrow on its result.
 */
package gr.dorbeno.sfa.service.sync.download

internal class SyncDownloadWorkerDoWorkClosure2x7(private val worker: SyncDownloadWorker) : suspend () -> Unit {
    override suspend operator fun invoke() {
        worker.repo.moveData().getOrThrow
    }
}
