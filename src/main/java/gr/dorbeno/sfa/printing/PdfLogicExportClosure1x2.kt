/*
 * Opens the iText document and then adds a creation-date entry to it, returning whether that add
 * succeeded.
 */
package gr.dorbeno.sfa.printing

import com.itextpdf.text.Document
import kotlinx.coroutines.CoroutineScope

internal class PdfLogicExportClosure1x2(val document: Document) : suspend (CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: CoroutineScope) : Boolean {
        document.open()
        return document.addCreationDate()
    }
}
