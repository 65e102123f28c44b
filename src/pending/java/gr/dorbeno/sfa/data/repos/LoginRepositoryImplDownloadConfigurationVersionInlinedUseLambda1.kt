/*
 * Turns a download percentage into overall progress for the optional listener, always invoking it
 * on the repository's ui dispatcher. When total is zero or negative, the listener gets -1 instead
 * of a percentage.
 */
package gr.dorbeno.sfa.data.repos

import java.io.File
import kotlinx.coroutines.withContext
import retrofit2.Response

internal class LoginRepositoryImplDownloadConfigurationVersionInlinedUseLambda1(
    private val total: Long,
    private val repository: LoginRepositoryImpl,
    private val progressListener: ((Int) -> Unit)?,
    private val response: Response<*>,
    private val localFile: File,
) : suspend (Int) -> Unit {
    override suspend fun invoke(prg: Int) {
        if (total <= 0) {
            // Unknown body length: report indeterminate progress
            withContext(repository.dispatchers.ui) {
                progressListener?.invoke(-1)
            }
        } else {
            // Download covers the 10..50 part of the overall progress
            withContext(repository.dispatchers.ui) {
                // For example, prg 50 gives 20 plus 10, so 30, and prg 100 gives 50.
                progressListener?.invoke((prg * 40.0 / 100.0).toInt() + 10)
            }
        }
    }
}
