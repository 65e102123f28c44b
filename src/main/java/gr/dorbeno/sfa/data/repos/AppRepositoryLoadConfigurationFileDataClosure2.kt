/*
 * Resolves a configuration path to its source and file path, loads the text, and passes screen
 * definitions (paths ending vwd, layout or act) through the translator. Any exception becomes a
 * failed Result.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import kotlinx.coroutines.CoroutineScope

internal class AppRepositoryLoadConfigurationFileDataClosure2(
    private val repository: AppRepository,
    private val path: String
) : suspend (CoroutineScope) -> Result<String> {

    override suspend fun invoke(scope: CoroutineScope): Result<String> =
        try {

            val (source, filePath) = repository.getConfigurationFilePath(path).getOrThrow

            var fileData: String = repository.fm.loadFileData(filePath, source, true).getOrThrow

            // Screen definitions are translated; a blank translation keeps the original data
            if (path.endsWith("vwd") || path.endsWith("layout") || path.endsWith("act")) {
                fileData = repository.translator.translateScreen(path, fileData).ifBlank { fileData }
            }

            // Whitespace-only data is returned as an empty string.
            if (fileData.isNotBlank()) {
                Result.success(fileData)
            } else {
                Result.success("")
            }
        } catch (e: Throwable) {
            Result.failure(e)
        }
}
