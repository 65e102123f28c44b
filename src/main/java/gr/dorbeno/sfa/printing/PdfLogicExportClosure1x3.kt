/*
 * Adds the paragraph held by the shared reference to the document, so a caller can swap in content
 * after building this object.
 */
package gr.dorbeno.sfa.printing

import com.itextpdf.text.Document
import com.itextpdf.text.Paragraph
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class PdfLogicExportClosure1x3(private val document: Document, private val current: AtomicReference<Paragraph?>) : suspend (CoroutineScope) -> Boolean {
    /**
     * Reads the reference only at call time, and a null value is handed to add unchanged.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = document.add(current.get())
}
