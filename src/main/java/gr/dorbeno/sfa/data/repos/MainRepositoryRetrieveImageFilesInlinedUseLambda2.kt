/*
 * Reports download progress for a named file to an optional listener, switching to the main
 * dispatcher for each callback.
 */
package gr.dorbeno.sfa.data.repos

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

internal class MainRepositoryRetrieveImageFilesInlinedUseLambda2(private val total: Long, private val repository: MainRepository, private val progressListener: ((String, Int) -> Unit)?, private val name: String, private val response: Response<*>, private val localFile: File) : suspend (Int) -> Unit {
    override suspend fun invoke(prg: Int) {
        if (total <= 0L) {
            // unknown body length: report indeterminate progress
            withContext(Dispatchers.Main) { progressListener?.invoke(repository.getString("Λήψη αρχείου %s", name), -1) }
        } else {
            // Maps download progress 0–100 onto 10–50 of the overall bar; for example, prg 50
            // gives 10 + 2000/100 = 30, and integer division truncates.
            val percentage = 10 + ((prg * 40) / 100)
            withContext(Dispatchers.Main) { progressListener?.invoke(repository.getString("Λήψη αρχείου %s", name), percentage) }
        }
    }
}
