/*
 * Suspending step that deletes the target file and returns whether the deletion succeeded.
 */
package gr.dorbeno.sfa.data.file

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class FileManagerRenameFileClosure2(private val target: File) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean = target.delete()
}
