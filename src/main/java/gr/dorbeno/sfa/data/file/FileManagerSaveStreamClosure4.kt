/*
 * Creates the file's missing parent directories, giving null when it has no parent and false when
 * nothing was created.
 */
package gr.dorbeno.sfa.data.file

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class FileManagerSaveStreamClosure4(private val file: File) : suspend (CoroutineScope) -> Boolean? {

    override suspend fun invoke(scope: CoroutineScope): Boolean? = file.parentFile?.mkdirs()
}
