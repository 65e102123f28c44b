package gr.dorbeno.sfa.service.sync.download

/**
 * Runs the repository's clearSyncFiles step and evaluates getOrThrow on the returned value.
 */
internal class SyncDownloadWorkerDoWorkClosure2x10(private val worker: SyncDownloadWorker) : suspend () -> Unit {
    override suspend operator fun invoke() {
        worker.repo.clearSyncFiles().getOrThrow
    }
}
