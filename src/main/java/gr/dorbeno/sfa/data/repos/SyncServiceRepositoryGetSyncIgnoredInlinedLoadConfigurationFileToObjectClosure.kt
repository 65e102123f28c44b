/*
 * Loads a configuration file's text through the repository, decodes it leniently into SyncIgnores
 * with the shared Moshi instance, and returns any failure as Result.failure rather than throwing.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.SyncIgnores
import gr.dorbeno.sfa.utils.moshi

import kotlinx.coroutines.CoroutineScope

// Reads the configuration file at path and parses it as SyncIgnores
class SyncServiceRepositoryGetSyncIgnoredInlinedLoadConfigurationFileToObjectClosure(
    private val repository: AppRepository,
    private val path: String,
) : suspend (CoroutineScope) -> Result<SyncIgnores> {
    override suspend fun invoke(scope: CoroutineScope): Result<SyncIgnores> {
        return try {
            val dataStr = repository.loadConfigurationFileData(path).getOrThrow
            // Moshi yields null for a JSON null document; that case becomes an error whose message
            // names the path.
            val ignores = moshi.adapter(SyncIgnores::class.java)
                .lenient()
                .fromJson(dataStr)
                ?: throw Throwable(repository.getString("Σφάλμα κατά την ανάγνωση %s", path))
            Result.success(ignores)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
