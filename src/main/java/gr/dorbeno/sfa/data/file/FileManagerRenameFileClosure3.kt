/*
 * Suspending step that renames the source file to the target path and returns false when renaming
 * fails.
 */
package gr.dorbeno.sfa.data.file

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class FileManagerRenameFileClosure3(
    private val source: File,
    private val target: File
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean = source.renameTo(target)
}
