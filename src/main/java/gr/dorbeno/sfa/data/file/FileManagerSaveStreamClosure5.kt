/*
 * Suspending step that opens the file for writing, discarding any existing content, and returns
 * the open stream for the caller to close.
 */
package gr.dorbeno.sfa.data.file

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope

internal class FileManagerSaveStreamClosure5(private val file: File) : suspend (CoroutineScope) -> FileOutputStream {

    @Suppress("BlockingMethodInNonBlockingContext")
    override suspend fun invoke(scope: CoroutineScope): FileOutputStream = FileOutputStream(file)
}
