/*
 * Copies the source file into the target in 16 KB chunks, creating missing parent directories
 * first, and returns the copied byte count as a Result. After each chunk, if a listener is set and
 * the input reported a positive size when opened, it posts a percentage on the main dispatcher.
 * Any thrown error becomes a failure result.
 */
package gr.dorbeno.sfa.data.file

import gr.dorbeno.sfa.data.Result

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FileManagerCopyFileClosure2(
    private val target: File,
    private val source: File,
    private val progressListener: ((Int) -> Unit)?
) : suspend (CoroutineScope) -> Result<Long> {

    @Suppress("BlockingMethodInNonBlockingContext")
    override suspend fun invoke(scope: CoroutineScope): Result<Long> {
        val bufferSizeKb = 16

        return try {
            var totalData = 0L
            if (!target.parentFile.exists()) {
                target.parentFile.mkdirs()
            }
            FileInputStream(source).use { input ->

                val total: Long = input.available().toLong()

                // Append is false, so an existing target is truncated and fully replaced.
                FileOutputStream(target, false).use { output ->

                    val buffer = ByteArray(bufferSizeKb * 1024)

                    // Copies until the stream reports no more data
                    var read = input.read(buffer)
                    while (read > 0) {
                        output.write(buffer, 0, read)
                        totalData += read

                        if (total > 0L && progressListener != null) {
                            withContext(Dispatchers.Main) {
                                // Example: with total 40000, the first 16384-byte chunk gives
                                // 40.96, which toInt truncates to 40; coerceIn caps the value at
                                // 100.
                                progressListener.invoke((totalData * 100.0 / total).coerceIn(0.0, 100.0).toInt())
                            }
                        }
                        read = input.read(buffer)
                    }
                    output.flush()
                }
            }
            Result.success(totalData)
        } catch (cause: Throwable) {
            Result.failure(cause)
        }
    }
}
