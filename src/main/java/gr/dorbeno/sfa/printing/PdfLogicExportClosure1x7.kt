/*
 * Adds the paragraph currently stored in the shared reference to the open document and returns
 * add's result.
 */
package gr.dorbeno.sfa.printing

import com.itextpdf.text.Document
import com.itextpdf.text.Paragraph
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class PdfLogicExportClosure1x7(private val document: Document, private val current: AtomicReference<Paragraph?>) : suspend (CoroutineScope) -> Boolean {
    /**
     * A paragraph set into the reference after construction is still picked up, because get runs
     * here.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = document.add(current.get())
}
