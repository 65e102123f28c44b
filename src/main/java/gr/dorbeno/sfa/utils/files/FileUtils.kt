/*
 * Reads a configuration file's text through the DataRepository passed to init, which must run
 * first. The caller's thread blocks until the suspending load finishes.
 */
package gr.dorbeno.sfa.utils.files

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.repos.DataRepository
import kotlinx.coroutines.runBlocking

object FileUtils {
    private lateinit var repository: DataRepository

    internal fun init(repository: DataRepository) {
        this.repository = repository
    }

    @JvmStatic
    fun readConfigFile(filename: String): String? {
        var res: String? = null

        // Any failure yields null instead of throwing, including a call made before init or a
        // value that is not a String.
        try {
            res = runBlocking {
                val result = repository.loadConfigurationFileData(filename)
                if (result.hasError) {
                    null
                } else {
                    result.value as String
                }
            }
        } catch (_: Throwable) {
        }

        return res
    }

}
