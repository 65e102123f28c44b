/*
 * Suspending step that opens the file at the given path for reading and returns the open stream,
 * leaving closing to the caller.
 */
package gr.dorbeno.sfa.data.file

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.CoroutineScope

internal class FileManagerLoadFileDataClosure3(private val file: String) : suspend (CoroutineScope) -> FileInputStream {

    @Suppress("BlockingMethodInNonBlockingContext")
    override suspend fun invoke(scope: CoroutineScope): FileInputStream = FileInputStream(File(file))
}
