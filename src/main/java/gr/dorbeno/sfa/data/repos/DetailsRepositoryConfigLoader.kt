/*
 * Reads the configuration file at path through the repository and parses it leniently into
 * TableInfo, returning any error as a failure Result instead of throwing it.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.utils.moshi

class DetailsRepositoryConfigLoader(
    val repository: AppRepository,
    val path: String
) {
    suspend operator fun invoke(): Result<TableInfo> {
        return try {
            val data = repository.loadConfigurationFileData(path).getOrThrow
            // A null parse result becomes a thrown error naming path.
            val tableInfo = moshi.adapter(TableInfo::class.java).lenient().fromJson(data) ?: throw Throwable(
                repository.getString(
                    "Σφάλμα κατά την ανάγνωση %s",
                    path
                )
            )
            Result.success(tableInfo)
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }
}
