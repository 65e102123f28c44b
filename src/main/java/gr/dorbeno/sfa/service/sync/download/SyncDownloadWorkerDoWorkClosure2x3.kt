/*
 * Connects the repository to the id of the first entry in the worker's profiles.
 */
package gr.dorbeno.sfa.service.sync.download

internal class SyncDownloadWorkerDoWorkClosure2x3(private val worker: SyncDownloadWorker) : suspend () -> Unit {
    override suspend operator fun invoke() {
        worker.repo.connectToProfile(worker.profiles.first().id).getOrThrow
    }
}
