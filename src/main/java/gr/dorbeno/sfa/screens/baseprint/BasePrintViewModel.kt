/*
 * Turns a context action into printed, e-mailed or previewed output for one document. output reads
 * the action's parameters and runs the header and detail queries with the document id substituted.
 * It then either asks the screen for a copy count or passes the rows to doOutputCopiesBody, and
 * outputCopies resumes from that dialog. doOutputCopiesBody picks the printer settings and a
 * matching layout, builds the text through the repository, and then prints it, writes it to a dump
 * file, or exports a PDF and posts a screen command. printPdf sends an existing PDF to the system
 * print path or, for driver connections, as images, and every path reports errors instead of
 * throwing them.
 */
package gr.dorbeno.sfa.screens.baseprint

import android.app.Application
import android.content.Intent
import android.os.Environment
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.AppPrintRepository
import gr.dorbeno.sfa.data.repos.entities.PrinterConnection
import gr.dorbeno.sfa.screens.base.BaseViewModel
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.date.DateFormatCacher
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.flatten
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.query.EntityQueryParam
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses supply the repository type, which provides the query, layout, print and export calls
 * used below; each entry point sets the loading flag and clears it in a finally block.
 */
abstract class BasePrintViewModel<T : AppPrintRepository>(app: Application, repo: T, dispatchers: IDispatchers = AppDispatchers, runInit: Boolean = true) : BaseViewModel<T>(app, repo, dispatchers, runInit) {

    /**
     * Returns the exported file, or null when the copies dialog was requested or a step failed and
     * was reported; the id is bound as PrintDocumentId in both queries.
     */
    internal suspend fun output(action: ContextAction, id: String): File? {

        var result: File? = null
        setLoading(true)

        @Suppress("BlockingMethodInNonBlockingContext")
        try {

            val headerData = mutableMapOf<String, String>()
            val detailData = arrayListOf<Map<String, String>>()

            // A missing printLayout aborts before any query runs; lowercasing with the English
            // locale keeps layout matching independent of the device locale.
            val printLayout = action.params.getValue("printLayout") ?: throw MessageThrowable("Η φόρμα εκτύπωσης δεν έχει οριστεί")
            val printLayoutLC = printLayout.lowercase(locale = Locale.ENGLISH)
            val receiver = action.params.getValue("receiver")

            val headerEntity = action.entities.firstOrNull { x -> x.name.equals("header", true) }
            val detailEntity = action.entities.firstOrNull { x -> x.name.equals("details", true) }
            // The flattened action must match exactly; anything else, or no value, gives
            // ACTION_NONE, which later exports a PDF without posting any command.
            val act: Int = when (action.params.getValue("action")?.flatten()) {
                "print" -> {
                    ACTION_PRINT
                }
                "send" -> {
                    ACTION_SEND
                }
                "preview" -> {
                    ACTION_PREVIEW
                }
                else -> {
                    ACTION_NONE
                }
            }
            // Either entity may be absent but not both; a document with only details prints with
            // an empty header map.
            if ((headerEntity == null) && (detailEntity == null)) throw Throwable(getString("Δεν δόθηκαν δεδομένα"))

            if (headerEntity != null) {

                headerEntity.replaceQueryParam(EntityQueryParam("PrintDocumentId", id))

                val query = headerEntity.queryInfo.query.toString()
                LogCat.log(BasePrintViewModelOutputClosure2(query))
                val headerRes = repo.loadQuery(query).getOrThrow
                // Null column values become empty strings, so layouts always receive a String for
                // each column.
                val headerRows = headerRes.map { row -> row.entries.map { it.key to (it.value ?: "") }.toMap() }

                // Exactly one header row is required; zero rows or several rows both abort, with
                // the count in the message.
                if (headerRows.size != 1) {
                    throw MessageThrowable("Μη έγκυρο μέγεθος κεφαλίδας αναμένεται 1 λήφθηκε %s", headerRows.size.toString())
                }

                headerData.putAll(headerRows.first())
            }

            if (detailEntity != null) {

                detailEntity.replaceQueryParam(EntityQueryParam("PrintDocumentId", id))

                val query = detailEntity.queryInfo.query.toString()
                LogCat.log(BasePrintViewModelOutputClosure3(query))
                val detailRes = repo.loadQuery(query).getOrThrow

                // Detail rows keep query order and may be empty; each becomes its own map with
                // nulls replaced by empty strings.
                detailRes.forEach { x ->
                    detailData.add(x.entries.map { it.key to (it.value ?: "") }.toMap())
                }
            }

            val copies = action.copies
            // Printing without a positive copy count stops here and posts a copies dialog carrying
            // the loaded data, which comes back through outputCopies; result stays null.
            if (act == ACTION_PRINT && (copies <= 0)) {
                setLoading(false)
                command.postValue(PrintScreenCommand.ShowCopiesDialog(printLayoutLC, headerData, detailData))
            } else {
                result = doOutputCopiesBody(printLayoutLC, headerData, detailData, copies, receiver, act)
            }
        } catch (e: Throwable) {
            reportError(e)
        } finally {
            setLoading(false)
        }

        return result
    }

    companion object {
        /**
         * Action codes shared by output, outputCopies and doOutputCopiesBody; they are only
         * compared with ==, never combined.
         */
        protected const val ACTION_NONE = 0
        protected const val ACTION_PRINT = 1
        protected const val ACTION_SEND = 2
        protected const val ACTION_PREVIEW = 4

        const val TAG = "BasePrintViewModel"
    }

    /**
     * Dialog callback: each null argument aborts with its own warning, and the already loaded data
     * is printed without re-running the queries, always as ACTION_PRINT with no receiver; the
     * returned file is discarded.
     */
    fun outputCopies(printLayout: String?, copies: Int?, headerData: Map<String, String>?, detailData: List<Map<String, String>>?) {
        setLoading(true)
        viewModelScope.launch {
            try {
                val layout = printLayout ?: throw Throwable(getString("Δεν μπόρεσε να εντοπιστεί η διάταξη εξόδου"))
                val copyCount = copies ?: throw Throwable(getString("Ο αριθμός αντιγράφων δεν είναι έγκυρη τιμή"))
                val header = headerData ?: throw Throwable(getString("Δεν ήταν δυνατή η φόρτωση των δεδομένων κεφαλίδας"))
                val details = detailData ?: throw Throwable(getString("Δεν ήταν δυνατή η φόρτωση των δεδομένων λεπτομερειών"))
                doOutputCopiesBody(layout, header, details, copyCount, null, ACTION_PRINT)

            } catch (e: Throwable) {
                e.message?.let { warning ->
                    showWarning(warning)
                }
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * For send and preview this returns the exported PDF; for printing it returns the external
     * storage directory File it started with, and after a reported failure whatever pdf held at
     * that point.
     */
    suspend fun doOutputCopiesBody(printLayout: String, headerData: Map<String, String>, detailData: List<Map<String, String>>, copies: Int, receiver: String?, act: Int): File? {

        @Suppress("BlockingMethodInNonBlockingContext")
        var pdf: File? = File(Environment.getExternalStorageDirectory().absolutePath)

        try {
            // Debug copy of the printout, created only when printing
            val outputFile = AtomicReference<File?>()

            // The flag tells the repository whether this is a real print job; only then is an
            // address required, while a printer type is needed for every action because it selects
            // the settings entry.
            val printSettings = repo.loadPrintInfo(act == ACTION_PRINT)

            when {
                // Only printing needs a printer; send and preview export a PDF.
                act == ACTION_PRINT && printSettings.address.isBlank() -> throw Throwable(getString("Πρέπει να επιλέξετε εκτυπωτή στις ρυθμίσεις"))
                printSettings.type.isBlank() -> throw Throwable(getString("Πρέπει να επιλέξετε είδος εκτυπωτή στις ρυθμίσεις"))
            }

            val printSettingsXml = repo.loadPrintSettings( act == ACTION_PRINT ,"anew/printing/settings.xml").getOrThrow

            val settingsFilter = printSettingsXml.firstOrNull { x -> x.name.equals(printSettings.type, true) }
                ?: throw Throwable(getString("Δεν βρέθηκε η ρύθμιση με όνομα %s", printSettings.type))

            val headerLayouts = repo.loadPrintLayouts("anew/printing/layouts.xml").getOrThrow

            // Layouts are ordered by the comparator and narrowed to the settings entry and layout,
            // then the first whose conditions all equal the header values, ignoring case, is used;
            // a layout with no conditions matches any header, so the ordering decides precedence.
            val header = headerLayouts.asSequence().
            sortedWith(BasePrintViewModelDoOutputCopiesBodyInlinedSortedByDescendingClosure())
                .filter(BasePrintViewModelDoOutputCopiesBodyLayoutClosure2(settingsFilter, printLayout))
                .firstOrNull { x ->
                    x.conditions.all { f ->
                        f.value.equals(headerData[f.key], true)
                    }
                }
                ?: throw Exception(getString("Δεν βρέθηκε η εκτύπωση με όνομα %s", settingsFilter.name + "_" + printLayout))

            if (act == ACTION_PRINT) {
                // getOrNull swallows a failure to create the file, and printing then goes to the
                // printer instead of a dump file.
                outputFile.set(repo.createOutputFile(printLayout).getOrNull())
            }

            // The dump lists the header fields, then each detail row under its own separator,
            // before the rendered output.
            val dumpFile = outputFile.get()
            if (dumpFile != null) {
                dumpFile.appendText("--------Header-----------\n")
                headerData.forEach { entry ->
                    dumpFile.appendText(entry.key + " : " + entry.value + "\n")
                }

                detailData.forEach { detail ->
                    dumpFile.appendText("--------Detail-----------\n")

                    detail.forEach { entry ->
                        dumpFile.appendText(entry.key + " : " + entry.value + "\n")
                    }

                }

                dumpFile.appendText("-----------PRINTOUT BEGINS BELOW THIS LINE------------------\n")
            }
            val printOutput = AtomicReference<String?>()
            val s = StringBuilder()

            @Suppress("BlockingMethodInNonBlockingContext")
            val dataPrompt = repo.buildOutput(header, printSetting = settingsFilter, headerData, detailData).getOrThrow

            s.append(dataPrompt)
            s.append("\n")
            // The text plus a newline is repeated once per copy, so copies = 3 puts three copies
            // in one job; zero gives an empty string, and a negative count makes repeat throw into
            // reportError.
            printOutput.set(s.toString().repeat(copies))

            // When a dump file exists the printer is never contacted and the method returns early.
            if (outputFile.get() != null) {
                withContext(dispatchers.IO, BasePrintViewModelDoOutputCopiesBodyClosure6(outputFile, printOutput))
                showWarning("Η εκτύπωση ολοκληρώθηκε")

                return pdf
            }

            if (act == ACTION_PRINT) {
                // Reached only when printing without a dump file, and the address was already
                // checked as non-blank.
                repo.print(printOutput.get()!!, printSetting = settingsFilter, printSettings.address).getOrThrow
                showWarning("Η εκτύπωση ολοκληρώθηκε")
            } else {
                // The second-level timestamp keeps file names distinct unless two exports of the
                // same layout happen within one second.
                val dateFormat = DateFormatCacher.getFastDateFormat("yyyyMMddHHmmss")
                val timeStamp: String = dateFormat.format(Date())
                val fileName = header.name + "_" + timeStamp + ".pdf"

                pdf = repo.export(printOutput.get()!!, fileName).getOrThrow

                val uri = repo.fileToUri(app, app.packageName + ".provider", pdf)

                if (act == ACTION_SEND) {
                    command.postValue(ScreenCommand.EmailPDF( uri,receiver, "Galaxy SFA - PDF Report"))
                } else if (act == ACTION_PREVIEW) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "application/pdf")
                    // NO_HISTORY keeps the viewer off the back stack, NEW_TASK allows a start
                    // outside an activity task, and the read grant lets the viewer open the
                    // content URI.
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    command.postValue(ScreenCommand.StartIntent(false, BasePrintViewModelDoOutputCopiesBodyClosure9(this, intent)))
                }
            }
        } catch (e : Throwable){
            reportError(e)
        }

        return pdf
    }

    /**
     * Case-insensitive parameter lookup; the first match wins, and a missing name gives null.
     */
    protected fun List<PassedParamForCommand>.getValue(name: String): String? {
        return this.firstOrNull { x -> x.name.equals(name, true) }?.value
    }

    /**
     * Returns true once the PDF is handed to the system print command or printed as images, and
     * false after any reported error.
     */
    protected suspend fun printPdf(pdf: File): Boolean {
        try {


            val printSettings = repo.loadPrintInfo(true)

            val printSettingsXml = repo.loadPrintSettings(true,"anew/printing/settings.xml").getOrThrow

            LogCat.log("PRINTING", BasePrintViewModelPrintPdfClosure2)

            if (printSettings.type.isBlank()) {
                throw Throwable(getString("Πρέπει να επιλέξετε είδος εκτυπωτή στις ρυθμίσεις"))
            } else {
                LogCat.log("PRINTING", BasePrintViewModelPrintPdfClosure3)

                val settingsFilter = printSettingsXml.firstOrNull { x -> x.name.equals(printSettings.type, true) }
                    ?: throw Throwable(getString("Δεν βρέθηκε η ρύθμιση με όνομα %s", printSettings.type))


                // System connections delegate to the screen and return at once, Driver connections
                // print here, and any other connection type is rejected.
                when (settingsFilter.connection) {
                    PrinterConnection.System -> {
                        LogCat.log("PRINTING", BasePrintViewModelPrintPdfClosure4)
                        command.postValue(PrintScreenCommand.PrintSystemPdf(pdf))
                        return true
                    }
                    PrinterConnection.Driver -> {
                        // Driver printing needs an address and a positive dpi and width, and it
                        // accepts only one named settings entry.
                        when {
                            printSettings.address.isBlank() -> throw MessageThrowable("Πρέπει να επιλέξετε εκτυπωτή στις ρυθμίσεις")
                            settingsFilter.dpi <= 0 -> throw MessageThrowable("Η παράμετρος ρύθμισης δεν βρέθηκε(dpi)")
                            settingsFilter.width <= 0 -> throw MessageThrowable("Η παράμετρος ρύθμισης δεν βρέθηκε(width)")
                            !"TelpoM8".equals(settingsFilter.name, true) -> throw MessageThrowable("Προς το παρόν υποστηρίζεται μόνο το Telpo M8 για εκτύπωση μέσω driver")
                        }

                        // Printable width in dots, rounded down to a multiple of 8
                        val w = (((settingsFilter.width * settingsFilter.dpi) / 25.4).roundToInt())
                        // Width is in millimetres at 25.4 per inch: width 80 at 200 dpi gives
                        // 16000 / 25.4 = 629.9, which rounds to 630; 630 % 8 = 6, so maxWidth is
                        // 624 dots.
                        val maxWidth = (w - (w % 8))


                        // Pages are rendered no wider than maxWidth and sent with the settings
                        // entry; each failure is rethrown with its own message and then reported.
                        val images = @Suppress("BlockingMethodInNonBlockingContext")
                                (repo.loadImages(pdf, maxWidth)).getOrThrow("Υπήρξε πρόβλημα κατά την ανάγνωση του αρχείου PDF")
                        (repo.printImages(images,settingsFilter)).getOrThrow("Υπήρξε πρόβλημα κατά την εκτύπωση")
                    }
                    else -> {
                        throw MessageThrowable("Δεν υποστηρίζεται η εκτύπωση για αυτό το είδος της σύνδεσης ακόμα")
                    }
                }

            }
            return true
        } catch (e: Throwable) {
            reportError(e)
            return false
        }

    }
}
