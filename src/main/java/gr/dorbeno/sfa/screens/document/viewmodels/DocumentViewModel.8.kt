package gr.dorbeno.sfa.screens.document.viewmodels

import android.app.Application
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.launch

class DocumentViewModel @Inject constructor(app: Application, private val repository: DocumentRepository) : BasePrintViewModel<DocumentRepository>(app) {
    lateinit var manager: DocumentManager

    /**
     * Completes the delivery according to the document's "InvoiceRegStatus":
     * 1 completes it as a delivery, 2 as a registration, any other value does nothing.
     */
    fun completeDelivery() {
        setLoading(true)
        viewModelScope.launch {
            try {
                // A missing, non-numeric or unparsable status ends the coroutine silently; the
                // finally block still clears the loading state.
                val status = manager.getRowValue("InvoiceRegStatus")?.toString()?.toIntOrNull() ?: return@launch
                val statusName = when (status) {
                    1 -> {
                        // The boolean selects delivery (false) or registration (true); getOrThrow
                        // turns a failed result into an exception handled by the catch below.
                        repo.completeDelivery(manager.documentId, false).getOrThrow
                        getString("Παράδοση")
                    }
                    2 -> {
                        repo.completeDelivery(manager.documentId, true).getOrThrow
                        getString("Καταχώριση")
                    }
                    else -> return@launch
                }
                // the order is marked locally as delivered (status 3)
                (manager as? OrderManager)?.markDelivered(3)
                // The local delivered mark and this message only follow a successful remote
                // completion, since any failure jumps to the catch.
                showWarning("Η Κατάσταση διακίνησης άλλαξε επιτυχώς σε '%s'.", false, statusName)
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }

    }

    fun confirmPdfDownload(action: ContextAction?) {
        // Without an action there is nothing to decide print, send or preview, so no PDF is
        // fetched.
        if (action == null) {
            showWarning("Δεν λήφθηκε εντολή")
            return
        }
        setLoading(true)
        viewModelScope.launch {
            try {
                officialPdfAction(doDownloadPdfBody(action, true).getOrThrow, action)
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }


    }

    /**
     * An unknown or missing "action" value produces no command and leaves the downloaded file
     * unused; missing receiver or subject default to empty text.
     */
    suspend fun officialPdfAction(file: File, action: ContextAction) {
        val kind = action["action"]?.value
        val receiver = action["receiver"]?.value ?: ""
        val subject = action["subject"]?.value ?: ""
        when (kind) {
            "print" -> printPdf(file)
            "send" -> {
                // The authority is the package name plus ".provider", so it must match the
                // declared file provider; true marks the PDF for sending.
                this.command.postValue(DocumentScreenCommand.OpenPdf(repo.fileToUri(app.applicationContext, app.packageName + ".provider", file), true, receiver, subject))
            }
            "preview" -> {
                this.command.postValue(DocumentScreenCommand.OpenPdf(repo.fileToUri(app.applicationContext, app.packageName + ".provider", file), false, receiver, subject))
            }
        }
    }
}
