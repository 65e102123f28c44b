/*
 * Deletes the captured file and ignores whether the deletion succeeded.
 */
package gr.dorbeno.sfa.data.repos

import java.io.File

class DocumentRepositoryDownloadPdfClosure3(private val file: File) : () -> Unit {
    override fun invoke() {
        file.delete()
    }
}
