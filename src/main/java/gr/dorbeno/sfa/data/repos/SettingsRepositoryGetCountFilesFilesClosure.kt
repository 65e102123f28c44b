/*
 * Lists the directory's entries, returning an empty array when listFiles yields null, such as for
 * a non-directory.
 */
package gr.dorbeno.sfa.data.repos

import kotlinx.coroutines.CoroutineScope
import java.io.File

class SettingsRepositoryGetCountFilesFilesClosure(private val dir: File) : suspend (CoroutineScope) -> Array<File> {
    override suspend fun invoke(scope: CoroutineScope): Array<File> = dir.listFiles() ?: emptyArray()
}
