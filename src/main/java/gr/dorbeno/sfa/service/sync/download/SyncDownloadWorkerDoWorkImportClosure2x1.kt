package gr.dorbeno.sfa.service.sync.download

/**
 * Opens the import into the download database; the tables, their insert statements and the open
 * transaction are returned for the pages that follow. A failure is thrown to the caller.
 */
internal class SyncDownloadWorkerDoWorkImportClosure2x1(private val worker: SyncDownloadWorker) : suspend () -> SyncImportData {
    override suspend operator fun invoke(): SyncImportData = worker.repo.startImport().getOrThrow
}
