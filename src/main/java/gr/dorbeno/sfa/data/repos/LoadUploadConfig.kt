/*
 * Loads a configuration file's text and leniently parses it with Moshi into a SyncUploadConfig
 * Result.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.repos.entities.SyncUploadConfig
import gr.dorbeno.sfa.utils.moshi

suspend fun AppRepository.loadUploadConfig(path: String): Result<SyncUploadConfig> = try {
    val data = loadConfigurationFileData(path).getOrThrow
    val ld = moshi.adapter(SyncUploadConfig::class.java).lenient()

    // A JSON null yields null, reported as a failure.
    Result.success(ld.fromJson(data) ?: throw Throwable(getString("Σφάλμα κατά την ανάγνωση %s", path)))
} catch (e: Throwable) {
    Result.failure(e)
}
