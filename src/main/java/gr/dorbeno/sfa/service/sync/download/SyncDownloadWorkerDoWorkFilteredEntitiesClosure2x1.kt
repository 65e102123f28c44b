/*
 * Loads all entities from the worker's repository and picks the ones this download covers, based
 * on the captured names.
 */
package gr.dorbeno.sfa.service.sync.download

import gr.dorbeno.sfa.utils.toLower

internal class SyncDownloadWorkerDoWorkFilteredEntitiesClosure2x1(
    private val worker: SyncDownloadWorker,
    private val inputEntities: List<String>
) : suspend () -> List<DownloadEntityData> {
    override suspend operator fun invoke(): List<DownloadEntityData> {

        val entities: List<DownloadEntityData> = worker.repo.getAllEntities().getOrThrow

        return if (inputEntities.isEmpty()) {
            // Empty input keeps every entity and appends an extra one named enums.
            entities + DownloadEntityData("enums", 0, false)
        } else {
            // Only the entity name goes through toLower, and inputEntities is compared as given.
            entities.filter { inputEntities.contains(it.name.toLower()) }
        }
    }
}
