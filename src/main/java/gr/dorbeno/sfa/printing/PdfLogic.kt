/*
 * Turns a plain text string into an A4 PDF in a folder under the public Downloads directory, then
 * tells the media scanner about the new file. Marker characters embedded in the text switch
 * between a smaller and a larger size of one bundled font. Work is launched on the UI dispatcher,
 * and each file or document call is moved to the IO dispatcher. The outcome goes back through the
 * IPrinterFragment callbacks: success with the file path, or gotError.
 */
package gr.dorbeno.sfa.printing

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment

import com.itextpdf.text.Chunk
import com.itextpdf.text.Document
import com.itextpdf.text.Font
import com.itextpdf.text.PageSize
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.PdfWriter

import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PdfLogic(val printer: IPrinterFragment, private val dispatchers: IDispatchers = AppDispatchers) : CoroutineScope {

    /**
     * With a supervisor job, one failed export does not cancel the scope or other exports running
     * at the same time.
     */
    private val job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext = job + dispatchers.UI

    /**
     * True while at least one launched export has not finished.
     */
    val working: Boolean get() = job.children.any { it.isActive }

    fun gotResult(requestCode: Int, resultCode: Int) {}

    /**
     * The email argument is not used here and is only passed on to printer.success.
     */
    fun export(fileName: String, data: String, email: String? = null) {
        launch {
            try {
                val location = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SFA_PDF")
                if (!location.exists()) {
                    withContext(dispatchers.IO) { location.mkdirs() }
                }
                // FileOutputStream truncates any existing file of the same name, so a repeated
                // export overwrites the earlier PDF.
                val file = File("$location/$fileName.pdf")
                val fos: OutputStream = withContext(dispatchers.IO) { FileOutputStream(file) }
                val pdfDocument = Document(PageSize.A4)
                // The writer must be attached before open() so the document content reaches fos.
                PdfWriter.getInstance(pdfDocument, fos)

                withContext(dispatchers.IO) { pdfDocument.open() }
                var currentFont = normalFont
                var paragraph = Paragraph().apply {
                    font = currentFont
                    // A fixed leading of 0 plus a multiplier of 1 makes the line spacing equal to
                    // the font size in this first paragraph.
                    setLeading(0f, 1f)
                }
                // Marker characters switch the font; the current paragraph is flushed first
                for (symbol in data) {
                    // For example, "A" CONDENSED "B" adds a 14pt paragraph "A" and then an 11pt
                    // paragraph "B"; dropping "\r" turns CRLF into a single newline.
                    when (val c = symbol.toString()) {
                        CONDENSED -> {
                            // The paragraph is added even when empty, such as when a marker is the
                            // first character.
                            withContext(dispatchers.IO) { pdfDocument.add(paragraph) }
                            currentFont = condensedFont
                            paragraph = Paragraph().apply { font = currentFont }
                        }
                        NORMAL -> {
                            withContext(dispatchers.IO) { pdfDocument.add(paragraph) }
                            currentFont = normalFont
                            paragraph = Paragraph().apply { font = currentFont }
                        }
                        "\r" -> {}
                        "\n" -> paragraph.add(Chunk.NEWLINE)
                        else -> paragraph.add(c)
                    }
                }
                withContext(dispatchers.IO) { pdfDocument.add(paragraph) }
                // Closing finalizes the PDF, so scanning and success happen only after this step.
                withContext(dispatchers.IO) { pdfDocument.close() }
                scanMediaFile(file, printer.getAppContext())
                printer.success(file.absolutePath, email)
            } catch (e: Throwable) {
                // Non-Exception throwables are wrapped, so gotError always receives an Exception.
                when (e) {
                    is Exception -> printer.gotError(e)
                    else -> printer.gotError(Exception(e.message, e))
                }
            }
        }
    }

    /**
     * The broadcast lets the media scanner index the new file so it shows up in file and media
     * listings.
     */
    private suspend fun scanMediaFile(file: File, context: Context) {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val contentUri = Uri.fromFile(file)
        mediaScanIntent.data = contentUri
        withContext(dispatchers.IO) { context.sendBroadcast(mediaScanIntent) }
    }

    companion object {

        /**
         * A single character matching either marker is consumed and never printed.
         */
        const val CONDENSED: String = "\u25C4"
        const val NORMAL: String = "\u25BA"

        /**
         * Loaded lazily once and shared by both sizes; subsetting keeps only the glyphs that are
         * actually used.
         */
        private val baseFont: BaseFont by lazy {
            BaseFont.createFont("assets/print_font.ttf", BaseFont.IDENTITY_H, false).apply {
                isSubset = true
            }
        }
        /**
         * Both fonts share the base font and differ only in size: 11pt for condensed text, 14pt
         * for normal text.
         */
        private val condensedFont: Font by lazy { Font(baseFont, 11f, Font.NORMAL) }
        private val normalFont: Font by lazy { Font(baseFont, 14f, Font.NORMAL) }
    }
}
