/*
 * Closes the iText document, which ends it, so it should run after every add.
 */
package gr.dorbeno.sfa.printing

import com.itextpdf.text.Document
import kotlinx.coroutines.CoroutineScope

internal class PdfLogicExportClosure1x8(val document: Document) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) = document.close()
}
