/*
 * Appends whichever paragraph the shared reference holds when run, letting one reference feed
 * several adds.
 */
package gr.dorbeno.sfa.printing

import com.itextpdf.text.Document
import com.itextpdf.text.Paragraph
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class PdfLogicExportClosure1x5(private val document: Document, private val current: AtomicReference<Paragraph?>) : suspend (CoroutineScope) -> Boolean {
    /**
     * The reference is read now rather than at construction, so the latest assigned paragraph is
     * used.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = document.add(current.get())
}
