/*
 * Replaces Android's PdfRenderer and its Page with Robolectric shadows so PDF screens can run on
 * the host. The renderer's constructor reads the page sizes once with iText and keeps them in
 * sizes. openPage builds a real Page through reflection, and that Page's shadowed constructor
 * fetches its size from the renderer's shadow by index. Rendering fills the bitmap with white, and
 * the close and finalize methods do nothing.
 */
package gr.dorbeno.sfa.activities.pdfsignature

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.itextpdf.text.pdf.PdfReader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

/**
 * Host step: Robolectric has no PDF rasterizer (the platform's PdfRenderer is native). This stand-in reads the
 * document's pages and their sizes (in points, as the platform gives them) with iText and renders each page blank white.
 */
@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    /**
     * Robolectric injects the shadowed renderer here; openPage passes it on to each Page.
     */
    @RealObject lateinit var real: PdfRenderer
    var sizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val reader = PdfReader(FileInputStream(input.fileDescriptor))
        // iText numbers pages from 1. Each size is truncated to whole points, so a 595.3 by 841.9
        // page gives 595 by 841.
        sizes = (1..reader.numberOfPages).map { reader.getPageSize(it).let { r -> r.width.toInt() to r.height.toInt() } }
        reader.close()
    }

    @Implementation fun getPageCount() = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation fun close() {}

    @Implementation protected fun finalize() {}

    @Implements(PdfRenderer.Page::class)
    class Page {
        var size = 0 to 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            // An index beyond the page count throws from the list lookup.
            size = Shadow.extract<PdfRendererStandIn>(renderer).sizes[index]
        }

        @Implementation fun getWidth() = size.first
        @Implementation fun getHeight() = size.second
        /**
         * The clip, transform and mode arguments are ignored.
         */
        @Implementation fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) = destination.eraseColor(Color.WHITE)
        @Implementation fun close() {}
        @Implementation protected fun finalize() {}
    }
}
