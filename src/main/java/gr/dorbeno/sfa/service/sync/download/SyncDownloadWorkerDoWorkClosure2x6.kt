/*
 * Passes the captured SyncImportData to the repository's finishTransaction and evaluates
 * getOrThrow on the returned value.
 */
package gr.dorbeno.sfa.service.sync.download

internal class SyncDownloadWorkerDoWorkClosure2x6(
    private val worker: SyncDownloadWorker,
    private val data: SyncImportData
    ) : suspend () -> Unit {
    override suspend operator fun invoke() {
        worker.repo.finishTransaction(data).getOrThrow
    }
}
