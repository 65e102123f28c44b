package gr.dorbeno.sfa.service.sync.download

internal class SyncDownloadWorkerDoWorkClosure2x2(
    private val worker: SyncDownloadWorker,
    private val inputEntities: List<String>
) : suspend () -> Any? {
    /**
     * Builds an empty database when no entities are given, otherwise
     * copies the temporary database.
     */
    override suspend operator fun invoke(): Any? = if (inputEntities.isEmpty()) {
        worker.repo.buildEmptyDatabase()
    } else {
        worker.repo.copyTempDatabase()
    }.getOrThrow
}
