/*
 * Opens a new output stream on the file, replacing any content; the caller must close the returned
 * stream.
 */
package gr.dorbeno.sfa.printing

import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.FileOutputStream

internal class PdfLogicExportOutputClosure1x1(val myFile: File) : suspend (CoroutineScope) -> FileOutputStream {
    override suspend operator fun invoke(scope: CoroutineScope) = FileOutputStream(myFile)
}
