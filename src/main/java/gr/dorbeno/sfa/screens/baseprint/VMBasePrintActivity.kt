/*
 * Adds two print actions to a view-model activity, driven by PrintScreenCommand values passed to
 * executeCommand. A copies request opens a dialog whose Bundle carries the layout, header and
 * details. When the user confirms, dialogFinished reads the typed number and hands it, with that
 * Bundle data, to vm.outputCopies. A PDF request sends the file to the Android print service and
 * polls the job state, with the view model's loading flag set for the whole attempt.
 */
package gr.dorbeno.sfa.screens.baseprint

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.print.PrintJobInfo
import android.print.PrintManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.base.VMBaseActivity
import gr.dorbeno.sfa.ui.dialog.GenericDialog
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.printing.PDFPrintDocumentAdapter
import java.io.File
import java.io.Serializable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class VMBasePrintActivity<T : BasePrintViewModel<*>> : VMBaseActivity<T>() {
    companion object {
        /**
         * Dialog id that lets dialogFinished tell results of the copies dialog apart from other
         * dialogs.
         */
        private const val COPIES_DIALOG_ID = 10101
        /**
         * Bundle keys written by showCopiesDialog and read back by dialogFinished; both sides must
         * use the same keys.
         */
        private const val PRINT_LAYOUT = "printLayout"
        private const val PRINT_HEADER = "header"
        private const val PRINT_DETAILS = "details"
    }

    /**
     * Returns true when one of the two print commands was handled here, and false for any other
     * command.
     */
    override fun executeCommand(command: ScreenCommand): Boolean {
        return when (command) {
            is PrintScreenCommand.ShowCopiesDialog -> {
                showCopiesDialog(command.layout, command.header, command.details)
                true
            }
            is PrintScreenCommand.PrintSystemPdf -> {
                printSystemPdf(command.pdf)
                true
            }
            else -> false
        }
    }

    override fun dialogFinished(dialog: Dialog?, id: Int, which: Int, payload: Bundle?): Boolean {
        // Only a positive answer from the copies dialog is handled here; any other answer or
        // dialog goes to super.
        if (id == COPIES_DIALOG_ID && which == Dialog.BUTTON_POSITIVE) {
            // The text is parsed with toIntOrNull, so "3" gives 3, while blank or non-numeric
            // input, or a null dialog, gives null, which is passed on unchanged.
            val copies = dialog?.run {
                findViewById<TextInputEditText>(R.id.register_device_name)?.text
                    ?.toString()?.toIntOrNull()
            }
            // payload is the Bundle set in showCopiesDialog, so the layout, header and details
            // come from the dialog rather than from activity fields.
            vm.outputCopies(
                payload?.getString(PRINT_LAYOUT),
                copies,
                payload?.getSerializable(PRINT_HEADER) as? Map<String, String>,
                payload?.getSerializable(PRINT_DETAILS) as List<Map<String, String>>
            )
            return true
        }
        return super.dialogFinished(dialog, id, which, payload)
    }

    /**
     * Reuses the device-registration layout's text field for the copy count; dialogFinished reads
     * the copy count from that same view id.
     */
    private fun showCopiesDialog(printLayout: String, header: Map<String, String>, details: List<Map<String, String>>) {
        GenericDialog.builder(COPIES_DIALOG_ID)
            .setButtons(true, true, false)
            .setLayout(R.layout.dialog_register_device)
            .setCancelable(false)
            .setTitle("Multiple copies")
            .setInitViewCallback { view ->
                view.findViewById<TextInputLayout>(R.id.register_device_layout).hint = "Number of copies"
            }
            .setData(Bundle().apply {
                putString(PRINT_LAYOUT, printLayout)
                // A Bundle stores these only as Serializable, so header and details must implement
                // it at runtime, or these casts throw ClassCastException.
                putSerializable(PRINT_HEADER, header as Serializable)
                putSerializable(PRINT_DETAILS, details as Serializable)
            })
            .show(this)
    }

    /**
     * Runs in lifecycleScope, so the coroutine is cancelled with the activity; the finally block
     * still clears loading.
     */
    fun printSystemPdf(file: File) {
        lifecycleScope.launch {
            delay(100)
            vm.setLoading(true, true)
            try {
                LogCat.log("PRINTING") { "checking file" }
                // A missing file raises MessageThrowable, which goes through the same catch path
                // as print errors.
                if (file.exists()) {
                    val adapter = PDFPrintDocumentAdapter(file)
                    LogCat.log("PRINTING") { "built adapter" }

                    // Create a print job with name and adapter instance
                    val printManager = getSystemService(Context.PRINT_SERVICE) as? PrintManager
                        ?: throw Throwable(getString("Σφάλμα κατά τη φόρτωση της υπηρεσίας εκτύπωσης"))
                    LogCat.log("PRINTING") { "got service" }
                    val printJob = printManager.print("PdfPrintJob", adapter, null)
                    LogCat.log("PRINTING") { "generated job" }
                    // Polls at most 20 times, 500 ms apart, so about 10 seconds pass before the
                    // timeout message below.
                    for (iterationCount in 1..20) {
                        LogCat.log("PRINTING") { "new state settings ${when (printJob.info.state) {
                            PrintJobInfo.STATE_CREATED -> "CREATED"
                            PrintJobInfo.STATE_QUEUED -> "QUEUED"
                            PrintJobInfo.STATE_STARTED -> "STARTED"
                            PrintJobInfo.STATE_BLOCKED -> "BLOCKED"
                            PrintJobInfo.STATE_COMPLETED -> "COMPLETED"
                            PrintJobInfo.STATE_FAILED -> "FAILED"
                            PrintJobInfo.STATE_CANCELED -> "CANCELED"
                            else -> "UNKNOWN"
                        }}" }
                        // Each listed state ends polling by throwing, so its message reaches the
                        // catch block; created, queued and started states keep the loop going.
                        when (printJob.info.state) {
                            PrintJobInfo.STATE_BLOCKED -> throw Throwable(getString("Η εργασία εκτύπωσης έχει μπλοκαριστεί"))
                            PrintJobInfo.STATE_COMPLETED -> throw Throwable(getString("Η εκτύπωση ολοκληρώθηκε"))
                            PrintJobInfo.STATE_FAILED -> throw Throwable(getString("Η εργασία εκτύπωσης απέτυχε"))
                            PrintJobInfo.STATE_CANCELED -> throw Throwable(getString("Η εργασία εκτύπωσης ακυρώθηκε"))
                        }
                        delay(500)
                    }
                    throw Throwable(getString("Η εργασία εκτύπωσης έληξε"))
                } else {
                    throw MessageThrowable("Δεν βρέθηκε το αρχείο εκτυπώσεων")
                }
            } catch (e: Throwable) {
                // Every exit by exception is logged, reported to the view model and shown as a
                // snackbar message.
                LogCat.log("PRINTING") { "error ${e.message} $e" }
                vm.reportError(e, true)
                showSnackBar(e.message)
            } finally {
                // Clears loading on every exit path, whether by exception or cancellation.
                vm.setLoading(false)
            }
        }
    }
}
