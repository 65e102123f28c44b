/*
 * Creates the PDF folder and any missing parent folders, returning false when nothing was created,
 * including when it already exists.
 */
package gr.dorbeno.sfa.printing

import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class PdfLogicExportClosure1x1(val pdfFolder: File) : suspend (CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: CoroutineScope) = pdfFolder.mkdirs()
}
