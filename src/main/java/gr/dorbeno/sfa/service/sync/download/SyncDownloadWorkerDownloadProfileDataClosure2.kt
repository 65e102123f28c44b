package gr.dorbeno.sfa.service.sync.download

import gr.dorbeno.sfa.data.db.SyncIgnore
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Downloads the entities of one profile, at most THREADS at a time. In a partial sync the copied
 * tables are emptied before the first profile's pages are imported, so later profiles add to them.
 */
internal class SyncDownloadWorkerDownloadProfileDataClosure2(
    private val worker: SyncDownloadWorker,
    private val entities: List<DownloadEntityData>,
    private val profile: UUID,
    private val data: SyncImportData,
    private val partial: Boolean,
    private val first: Boolean,
    private val ignored: List<SyncIgnore>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val permits = Semaphore(SyncDownloadWorker.THREADS)
        entities.map { entity ->
            scope.launch {
                permits.withPermit {
                    worker.downloadEntity(profile, entity.name, data, partial && first, ignored, entity.pageSize)
                }
            }
        }.joinAll()
    }
}
