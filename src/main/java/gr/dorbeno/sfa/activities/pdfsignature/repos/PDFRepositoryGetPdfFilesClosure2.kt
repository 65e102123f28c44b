/*
 * Suspend lambda body that looks for a fixed folder under external storage and, only if that
 * folder exists and is a directory, keeps the regular files whose extension ends in pdf. It
 * appends them to the list held by the AtomicReference, so the caller must set a non-null list
 * before running it.
 */
package gr.dorbeno.sfa.activities.pdfsignature.repos

import android.os.Environment
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// Adds every pdf file of the catalogue folder to the shared list
internal class PDFRepositoryGetPdfFilesClosure2(
    private val files: AtomicReference<MutableList<File>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val dir = File(Environment.getExternalStorageDirectory(), "/SFA/Catalogue")
        if (dir.exists()) {
            if (dir.isDirectory) {
                val listFiles = dir.listFiles()!!
                val result = listFiles.mapNotNullTo(ArrayList()) { file ->
                    return@mapNotNullTo if (file.isFile) {
                        // The check is case-sensitive, so a file named report.PDF has extension
                        // PDF and is left out.
                        if (file.extension.endsWith("pdf")) {
                            file
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
                // Matches are appended, never replacing earlier entries, so running it twice
                // without clearing the list adds each file again.
                files.get()!!.addAll(result)
            }
        }
    }
}
