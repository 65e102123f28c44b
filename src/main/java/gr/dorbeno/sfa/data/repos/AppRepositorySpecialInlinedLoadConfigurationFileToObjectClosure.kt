/*
 * Turns a configuration file into a TableInfo by loading its text and parsing it with a lenient
 * Moshi adapter. Any throwable along the way is returned as a failed Result.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.utils.moshi
import kotlinx.coroutines.CoroutineScope

/**
 * Loads a table description from a configuration file.
 */
class AppRepositorySpecialInlinedLoadConfigurationFileToObjectClosure(
    private val repository: AppRepository,
    private val path: String
) : suspend (CoroutineScope) -> Result<TableInfo> {
    override suspend fun invoke(scope: CoroutineScope): Result<TableInfo> {
        return try {
            val tableInfoJson = repository.loadConfigurationFileData(path).getOrThrow
            // Lenient mode lets Moshi accept looser JSON, such as unquoted names. A null parse is
            // raised as an error that carries the path.
            Result.success(
                moshi.adapter(TableInfo::class.java).lenient().fromJson(tableInfoJson) ?: throw Throwable(repository.getString("Σφάλμα κατά την ανάγνωση %s", path))
            )
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
