/*
 * Invokes the repository's upkeep step, then evaluates getOrThrow on what it returns.
 */
package gr.dorbeno.sfa.service.sync.download

internal class SyncDownloadWorkerDoWorkClosure2x8(private val worker: SyncDownloadWorker) : suspend () -> Unit {
    override suspend operator fun invoke() {
        worker.repo.upkeep().getOrThrow
    }
}
