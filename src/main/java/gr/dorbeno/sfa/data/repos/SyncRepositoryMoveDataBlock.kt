/*
 * Reads the "anew/sync/move.sync" configuration on the IO dispatcher and parses it leniently with
 * Moshi into MoveEntitiesConfig, failing with a message naming the file when parsing yields null.
 * It then resolves the configured queries and runs the move block over the temporary database
 * connection. Any throwable on the way is returned as a failed Result.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.repos.entities.MoveEntitiesConfig
import gr.dorbeno.sfa.utils.moshi
import kotlinx.coroutines.withContext

@Suppress("BlockingMethodInNonBlockingContext")
internal suspend fun SyncRepository.moveDataBlock(): Result<*> = try {
    val sync: MoveEntitiesConfig = withContext(dispatchers.IO) {
        val file = "anew/sync/move.sync"
        loadConfigurationFileData(file).getOrThrow
                .let { moshi.adapter(MoveEntitiesConfig::class.java).lenient().fromJson(it) ?: throw Throwable(getString("Σφάλμα κατά την ανάγνωση %s", file)) }
    }
    // The exVanUse preference goes to the move block as the string "1" or "0".
    val exVan = if (prefs.exVanUse) "1" else "0"
    // Queries whose resolution yields null are dropped.
    val queries = sync.queries.mapNotNull { resolve(it).getOrThrow }
    dbm.runInConnection(tempDbInfo, block = moveDataConnectionBlock(sync, exVan, queries))
} catch (e: Throwable) {
    Result.failure<Unit>(e)
}
