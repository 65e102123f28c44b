/*
 * Follows the same flow as the TableInfo loaders, but for a ViewInfo. It loads the file's text,
 * parses it leniently with Moshi, and returns either success or the caught throwable as a failure.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.ViewInfo
import gr.dorbeno.sfa.utils.moshi
import kotlinx.coroutines.CoroutineScope

/**
 * Loads a view description from a configuration file.
 */
class AppRepositoryCreateEmptyDatabaseSpecialInlinedLoadConfigurationFileToObjectClosure2x2(
    private val repository: AppRepository,
    private val path: String
) : suspend (CoroutineScope) -> Result<ViewInfo> {
    override suspend fun invoke(scope: CoroutineScope): Result<ViewInfo> {
        return try {
            val viewInfoJson = repository.loadConfigurationFileData(path).getOrThrow
            // A null parse becomes a Throwable whose message is the repository's string, formatted
            // with the path.
            Result.success(
                moshi.adapter(ViewInfo::class.java).lenient().fromJson(viewInfoJson) ?: throw Throwable(repository.getString("Σφάλμα κατά την ανάγνωση %s", path))
            )
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
