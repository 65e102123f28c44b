/*
 * Suspending step that deletes the given file and returns whether the deletion succeeded.
 */
package gr.dorbeno.sfa.data.file

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class FileManagerDeleteFilesClosure4(private val file: File) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean = file.delete()
}
