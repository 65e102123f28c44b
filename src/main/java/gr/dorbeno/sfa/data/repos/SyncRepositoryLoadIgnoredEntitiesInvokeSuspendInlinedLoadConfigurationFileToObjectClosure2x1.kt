/*
 * Reads a configuration file's text through the app repository and parses it as JSON with the
 * shared Moshi instance. Lenient mode accepts loosely formed JSON.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.SyncIgnores
import gr.dorbeno.sfa.utils.moshi
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the [SyncIgnores] from a named configuration file
 */
class SyncRepositoryLoadIgnoredEntitiesInvokeSuspendInlinedLoadConfigurationFileToObjectClosure2x1(
    private val repository: AppRepository,
    private val path: String
) : suspend (CoroutineScope) -> Result<SyncIgnores> {

    override suspend fun invoke(scope: CoroutineScope): Result<SyncIgnores> {
        try {
            val content = repository.loadConfigurationFileData(path).getOrThrow

            // A null parse result becomes an error whose message is formatted with the path. Any
            // error thrown in this block is returned as a failure.
            val ignores = moshi.adapter(SyncIgnores::class.java).lenient().fromJson(content)
                ?: throw Throwable(repository.getString("Σφάλμα κατά την ανάγνωση %s", path))
            return Result.success(ignores)
        } catch (t: Throwable) {
            return Result.failure(t)
        }
    }
}
