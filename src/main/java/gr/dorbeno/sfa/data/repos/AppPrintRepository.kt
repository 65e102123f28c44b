package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import com.common.apiutil.printer.UsbThermalPrinter
import com.itextpdf.text.Chunk
import com.itextpdf.text.Document
import com.itextpdf.text.Font
import com.itextpdf.text.PageSize
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.PdfWriter
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.PrintLayout
import gr.dorbeno.sfa.data.repos.entities.PrinterConnection
import gr.dorbeno.sfa.data.repos.entities.PrinterSetting
import gr.dorbeno.sfa.data.xml.childNamed
import gr.dorbeno.sfa.data.xml.childrenNamed
import gr.dorbeno.sfa.printing.LayoutParser
import gr.dorbeno.sfa.printing.PdfLogic
import gr.dorbeno.sfa.printing.Printer
import gr.dorbeno.sfa.printing.enums.Encoding
import gr.dorbeno.sfa.printing.enums.NewLine
import gr.dorbeno.sfa.utils.toLower
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.w3c.dom.Node

/**
 * A repository whose screens print: it reads the printer settings and print layouts of the
 * configuration, renders a layout with a document's data, and sends the text to a Bluetooth
 * printer, exports it as a PDF, or prints a PDF's pages through the device's own printer driver.
 */
abstract class AppPrintRepository(
    app: Application,
    dbm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    client: IClient,
    btm: BTManager,
    dispatchers: IDispatchers = AppDispatchers
) : AppRepository(app, dbm, fm, prefs, client, btm, dispatchers) {

    /** The printer chosen in the settings: its Bluetooth address and the name of its setting. */
    data class PrintInfo(val address: String, val type: String)

    /** The full settings of each printer setting read so far, by lower-cased name. */
    private val printerSettings = mutableMapOf<String, Printer.Settings>()

    /**
     * The printer to use. Printing uses the chosen printer type; an export (send or preview) is
     * rendered with the PDF setting, on the same printer selection.
     */
    fun loadPrintInfo(forPrint: Boolean): PrintInfo =
        PrintInfo(prefs.printer, if (forPrint) prefs.printerType else PDF_SETTING)

    /**
     * The printer settings of the configuration file at [path]. For an export the PDF setting is
     * always offered, even when the file does not name one.
     */
    suspend fun loadPrintSettings(forPrint: Boolean, path: String): Result<List<PrinterSetting>> =
        withContext(dispatchers.IO) {
            try {
                val data = loadConfigurationFileData(path).getOrThrow
                val doc = loadConfigurationFileToXml(path).getOrThrow
                Printer.xmlToSettings(data).forEach { printerSettings[it.name.toLower()] = it }
                val list = doc.documentElement.childrenNamed("setting").map { node ->
                    PrinterSetting(
                        name = node.attributes?.getNamedItem("name")?.nodeValue.orEmpty(),
                        connection = PrinterConnection.fromString(node.childText("connection")),
                        width = node.childText("width")?.trim()?.toIntOrNull() ?: 0,
                        dpi = node.childText("dpi")?.trim()?.toIntOrNull() ?: 0
                    )
                }.filter { it.name.isNotBlank() }.toMutableList()
                if (!forPrint && list.none { it.name.equals(PDF_SETTING, true) }) {
                    list.add(PrinterSetting(PDF_SETTING))
                }
                Result.success(list)
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }

    /** The print layouts of the configuration file at [path]. */
    suspend fun loadPrintLayouts(path: String): Result<List<PrintLayout>> =
        withContext(dispatchers.IO) {
            try {
                val doc = loadConfigurationFileToXml(path).getOrThrow
                val layouts = doc.documentElement.childrenNamed("layout").map { node ->
                    PrintLayout(
                        name = node.attributes?.getNamedItem("name")?.nodeValue.orEmpty(),
                        priority = (node.attributes?.getNamedItem("priority")?.nodeValue
                            ?: node.childText("priority"))?.trim()?.toIntOrNull() ?: 0,
                        conditions = node.childNamed("conditions")?.childrenNamed("condition")?.associate {
                            it.attributes?.getNamedItem("key")?.nodeValue.orEmpty() to
                                it.attributes?.getNamedItem("value")?.nodeValue.orEmpty()
                        }.orEmpty(),
                        header = node.childText("header").orEmpty(),
                        detail = node.childText("detail").orEmpty(),
                        footer = node.childText("footer").orEmpty(),
                        lines = node.childText("lines")?.trim()?.toIntOrNull() ?: 0
                    )
                }
                Result.success(layouts)
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }

    /**
     * The file a printout goes to instead of a printer: made only when the debug printer
     * ("release") is chosen, otherwise a failure, so the real printer is used.
     */
    suspend fun createOutputFile(printLayout: String): Result<File> = withContext(dispatchers.IO) {
        if (prefs.printer != DEBUG_PRINTER) {
            Result.failure<File>(getString("Δεν έχει επιλεγεί εκτύπωση σε αρχείο"))
        } else try {
            val folder = File(app.filesDir, "printouts").apply { mkdirs() }
            val file = File(folder, "${printLayout}_${System.currentTimeMillis()}.txt")
            file.createNewFile()
            Result.success(file)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /** The text of [layout] for the given printer setting, filled with the header and detail rows. */
    suspend fun buildOutput(
        layout: PrintLayout,
        printSetting: PrinterSetting,
        headerData: Map<String, String>,
        detailData: List<Map<String, String>>
    ): Result<String> = withContext(dispatchers.default) {
        val settings = settingsFor(printSetting)
        val printLayout = Printer.Layout(layout.name, null, layout.header, layout.detail, layout.footer, layout.lines)
        LayoutParser.parse(printLayout, settings, headerData, detailData)?.let { Result.success(it) }
            ?: Result.failure(getString("Σφάλμα κατά τη δημιουργία της εκτύπωσης"), LayoutParser.lastError)
    }

    /** Sends [output] to the Bluetooth printer at [address], in packets, in the setting's encoding. */
    suspend fun print(output: String, printSetting: PrinterSetting, address: String): Result<Unit> =
        withContext(dispatchers.IO) {
            try {
                val settings = settingsFor(printSetting)
                if (!btm.enableBluetooth()) throw Throwable(getString("Το Bluetooth δεν είναι ενεργό"))
                val device = btm.findDevice(address)
                    ?: throw Throwable(getString("Δεν βρέθηκε ο εκτυπωτής %s", address))
                val text = when (settings.newLine) {
                    NewLine.CRLF -> output.replace("\r\n", "\n").replace("\n", "\r\n")
                    else -> output.replace("\r\n", "\n")
                }
                val bytes = text.toByteArray(charsetOf(settings.encoding))
                btm.openBluetoothConnection(device, settings.secure).use { socket ->
                    val stream = socket.outputStream
                    val packet = settings.maxPacketSize.coerceAtLeast(1)
                    var offset = 0
                    while (offset < bytes.size) {
                        val length = minOf(packet, bytes.size - offset)
                        stream.write(bytes, offset, length)
                        stream.flush()
                        offset += length
                        delay(settings.sleepTime)
                    }
                }
                Result.success()
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }

    /** Writes [output] as a PDF named [fileName] in the app's PDF folder. */
    suspend fun export(output: String, fileName: String): Result<File> = withContext(dispatchers.IO) {
        try {
            val folder = File(app.filesDir, prefs.pdfFileDirectory).apply { mkdirs() }
            val file = File(folder, fileName)
            FileOutputStream(file).use { fos ->
                val document = Document(PageSize.A4)
                PdfWriter.getInstance(document, fos)
                document.open()
                var paragraph = Paragraph().apply { font = normalFont }
                // The style markers of the PDF setting switch the font for the text that follows
                for (symbol in output) {
                    when (val c = symbol.toString()) {
                        PdfLogic.CONDENSED, PdfLogic.NORMAL -> {
                            document.add(paragraph)
                            paragraph = Paragraph().apply {
                                font = if (c == PdfLogic.CONDENSED) condensedFont else normalFont
                            }
                        }
                        "\r" -> {}
                        "\n" -> paragraph.add(Chunk.NEWLINE)
                        else -> paragraph.add(Chunk(c, paragraph.font))
                    }
                }
                document.add(paragraph)
                document.close()
            }
            Result.success(file)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /** A content URI for [file], through the app's file provider [authority]. */
    fun fileToUri(context: Context, authority: String, file: File?): Uri =
        FileProvider.getUriForFile(context, authority, requireNotNull(file) { "No file to share" })

    /** The pages of [pdf] as bitmaps [maxWidth] dots wide, for a printer driver. */
    suspend fun loadImages(pdf: File?, maxWidth: Int): Result<List<Bitmap>> = withContext(dispatchers.IO) {
        try {
            val images = mutableListOf<Bitmap>()
            ParcelFileDescriptor.open(requireNotNull(pdf), ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    for (i in 0 until renderer.pageCount) {
                        renderer.openPage(i).use { page ->
                            val height = (page.height.toLong() * maxWidth / page.width.coerceAtLeast(1)).toInt()
                            val bitmap = Bitmap.createBitmap(maxWidth, height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                            images.add(bitmap)
                        }
                    }
                }
            }
            Result.success(images)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /** Prints [images] on the device's own thermal printer. */
    suspend fun printImages(images: List<Bitmap>, setting: PrinterSetting): Result<Unit> =
        withContext(dispatchers.IO) {
            val printer = UsbThermalPrinter(app)
            try {
                printer.start(0)
                printer.reset()
                images.forEach { printer.printLogo(it, false) }
                printer.walkPaper(PAPER_WALK)
                Result.success()
            } catch (t: Throwable) {
                Result.failure(getString("Σφάλμα εκτυπωτή %s", setting.name), t)
            } finally {
                printer.stop()
            }
        }

    private fun settingsFor(setting: PrinterSetting): Printer.Settings =
        printerSettings[setting.name.toLower()]
            ?: if (setting.name.equals(PDF_SETTING, true)) PDF_SETTINGS else Printer.Settings(setting.name)

    private fun charsetOf(encoding: Encoding): Charset = when (encoding) {
        Encoding.Cp737, Encoding.Epson737, Encoding.Seiko737 -> Charset.forName("x-IBM737")
        else -> Charset.forName("windows-1253")
    }

    private fun Node.childText(name: String): String? = childNamed(name)?.textContent

    companion object {
        /** The setting an export is rendered with. */
        const val PDF_SETTING = "PDF"

        /** The printer choice that writes printouts to a file instead. */
        const val DEBUG_PRINTER = "release"

        private const val PAPER_WALK = 10

        private val PDF_SETTINGS: Printer.Settings by lazy {
            Printer.Settings(name = PDF_SETTING, newLine = NewLine.CRLF,
                condensed = PdfLogic.CONDENSED, normal = PdfLogic.NORMAL)
        }

        private val baseFont: BaseFont by lazy {
            BaseFont.createFont("assets/print_font.ttf", BaseFont.IDENTITY_H, false).apply { isSubset = true }
        }
        private val condensedFont: Font by lazy { Font(baseFont, 11f, Font.NORMAL) }
        private val normalFont: Font by lazy { Font(baseFont, 14f, Font.NORMAL) }
    }
}
