package gr.dorbeno.sfa.data.file

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Returns false when the file was not deleted.
 */
internal class FileManagerDeleteFilesClosure4(private val file: File) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(p1: CoroutineScope): Boolean = file.delete()
}
