/*
 * Cleans up after an image file retrieval by deleting files ending in .zipped under the local
 * path, then the local file if present.
 */
package gr.dorbeno.sfa.data.repos

import java.io.File

internal class MainRepositoryRetrieveImageFilesClosure3(private val repository: MainRepository, private val localPath: String, private val localFile: File) : () -> Unit {
    override fun invoke() {
        repository.fm.deleteFiles("^.+[.]zipped\$", localPath)
        if (localFile.exists()) {
            localFile.delete()
        }
    }
}
