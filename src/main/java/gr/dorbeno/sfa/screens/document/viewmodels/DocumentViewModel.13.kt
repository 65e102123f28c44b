package gr.dorbeno.sfa.screens.document.viewmodels

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.pos.model.POSResponse
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.documents.collection.CollectionManager
import gr.dorbeno.sfa.documents.data.FinDocumentLine
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.screens.document.model.OpenDocumentsResult
import gr.dorbeno.sfa.service.ServiceInteractions
import gr.dorbeno.sfa.service.ServiceType
import gr.dorbeno.sfa.service.documents.cancel.DocumentCancellationState
import gr.dorbeno.sfa.utils.log.LogCat
import kotlinx.coroutines.launch

// Handles POS results, cancellation of documents and
// opening, collecting and updating open or fast documents.
class DocumentViewModel : BasePrintViewModel<DocumentRepository>() {

    companion object

    lateinit var manager: DocumentManager
        private set
    private val svc = ServiceInteractions(getApplication<Application>())
    private var row: CursorRow = CursorRow()
    private val cancellationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            newCancellationMessage(intent)
        }
    }

    fun posResult(code: Int, result: Intent?) {
        // Only a successful POS activity result is processed; cancelled or failed results are
        // ignored silently.
        if (code != Activity.RESULT_OK) return
        result?.extras?.also {
            viewModelScope.launch {
                setLoading(true)
                try {
                    // A recordStatus above 1 means the document is already completed, so a POS
                    // result must not change it; the thrown message is shown by the catch below.
                    if (manager.recordStatus.value > 1) {
                        throw Throwable(getString("Δεν μπορείτε να προχωρήσετε γιατί το παραστατικό έχει ήδη ολοκληρωθεί"))
                    }
                    val posResult: POSResponse =
                        it.getParcelable("pos_result")
                            ?: throw Throwable(getString("Δεν μπόρεσε να ληφθεί η απάντηση της διαδικασίας"))
                    // The POS payload must carry the id of the document line being paid; without
                    // it there is no line to attach the transaction to, so the result is rejected.
                    val rowID = posResult.payload?.getString("document_line_id")
                        ?: throw Throwable(getString("Δεν μπόρεσε να βρεθεί ο κωδικός της γραμμής του παραστατικού"))
                    (manager as? CollectionManager)
                        ?.updateWithTransaction(rowID, posResult)
                } catch (e: Throwable) {
                    // Every failure here, including the status check and missing extras, ends as a
                    // warning rather than a crash, and loading is always cleared in finally.
                    showWarning(e.message)
                } finally {
                    setLoading(false)
                }

            }
        }
    }

    /**
     * Registers the cancellation receiver by default; onCleared passes false so the receiver is
     * removed when the view model goes away.
     */
    private fun updateReceivers(bind: Boolean = true) {
        if (bind) svc.registerForUpdates(
            ServiceType.DocumentCancellation,
            cancellationReceiver
        ) else svc.unregisterForUpdates(
            ServiceType.DocumentCancellation,
            cancellationReceiver
        )
    }

    fun cancelDocument() {
        viewModelScope.launch {
            cancelDocumentAsync()
        }
    }

    fun cancelDocument(reason: String?) {
        // A blank or null reason never starts the cancellation service; the user gets a warning
        // instead.
        if (reason.isNullOrBlank()) {
            return showWarning("Υπήρξε πρόβλημα κατά την καταχώρηση του λόγου ακύρωσης")
        }
        svc.start(ServiceType.DocumentCancellation, this.manager.documentId, reason)
    }

    private fun newCancellationMessage(intent: Intent?) {
        (svc.interpretMessage<DocumentCancellationState>(
            ServiceType.DocumentCancellation,
            intent
        )).also { state ->
            LogCat.log { "$state" }
            // Messages that cannot be read as a DocumentCancellationState are logged and otherwise
            // ignored.
            if (state != null) {
                val msg = getString(state.description)
                when (state) {
                    is DocumentCancellationState.Finished.Successfully -> {
                        // An empty description with null progress clears the progress display once
                        // cancellation has finished.
                        command.postValue(
                            DocumentScreenCommand.ShowCancellationProgress(
                                "",
                                null
                            )
                        )
                        // Status 2 is written to the local row before the manager refreshes the
                        // document state.
                        row.put("Status", 2)
                        manager.updateDocumentState()
                        showWarning(msg)
                    }
                    is DocumentCancellationState.Finished.Failed,
                    is DocumentCancellationState.NoConnection -> {
                        command.postValue(
                            DocumentScreenCommand.ShowCancellationProgress(
                                "",
                                null
                            )
                        )
                        showWarning(msg)
                    }
                    else -> {
                        // Any state that is not finished or disconnected is treated as progress
                        // and passed through with its own description.
                        command.postValue(DocumentScreenCommand.ShowCancellationProgress(state.description, state.progress))
                    }
                }
            }
        }
    }

    fun showOpenDocuments(type: FinDocumentLine.EType?, siteOnly: Boolean? = null) {
        (this.manager as? CollectionManager)?.showOpenDocuments(
            type,
            siteOnly ?: this.repo.getCurrentFilterValue()
        )
    }

    fun collectOpenDocumentResult(
        type: FinDocumentLine.EType?,
        decimals: Int,
        connected: Boolean,
        results: List<OpenDocumentsResult>
    ) {
        (this.manager as? CollectionManager)?.run {
            setLoading(true)
            // this@run passes the CollectionManager into the async work, not the view model.
            viewModelScope.launch { collectOpenDocumentResultAsync(type, results, this@run, decimals, connected) }
        }
    }

    fun addAllDocs(type: FinDocumentLine.EType, decimals: Int, siteOnly: Boolean) {
        (this.manager as? CollectionManager)?.run {
            setLoading(true)
            viewModelScope.launch { addAllDocsAsync(this@run, siteOnly, decimals, type) }
        }
    }

    fun setFastComPolicy(row: CursorRow?) {
        // Fast commercial policy applies only to an OrderManager whose document is fast; every
        // other manager gets a warning.
        if ((this.manager as? OrderManager)?.isFastDocument() == true) {
            setLoading(true)
            viewModelScope.launch {
                setFastComPolicyAsync(row)
            }
        } else showWarning("Η διαδικασία μπορεί να εκτελεστεί μόνο σε fast documents")
    }

    fun updateFastPolicy(lineId: String?, drulID: String?, dscnID: String?) {
        // A null line id means there is no line to update, so nothing happens.
        if (lineId == null) return
        (this.manager as? OrderManager)?.updateFastPolicy(lineId, drulID, dscnID)
    }

    override fun onCleared() {
        super.onCleared()
        updateReceivers(false)
    }
}
