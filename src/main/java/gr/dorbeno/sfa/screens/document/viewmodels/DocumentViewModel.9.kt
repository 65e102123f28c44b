package gr.dorbeno.sfa.screens.document.viewmodels

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.utils.log.LogCat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class DocumentViewModel : BasePrintViewModel<DocumentRepository>() {
    lateinit var manager: DocumentManager
        private set
    private var row: CursorRow? = null

    /**
     * Runs on Dispatchers.Default; the screen is updated through postValue, which may be called
     * from a background thread.
     */
    fun sendFinDocumentData() {
        viewModelScope.launch(Dispatchers.Default) {
            setLoading(true)
            try {
                LogCat.log { "sendFinDocumentData" }
                val directSend = repo.isDirectReceipts()
                val docId = manager.documentId
                val result = repo.loadFinDocumentData(docId)
                if (!result.hasError) {
                    val req = JSONObject()
                    val jobs = JSONArray()
                    val job = JSONObject()
                    job.put("EntityID", docId)
                    job.put("EntityName", "FinDocuments")
                    job.put("Action", "Insert")
                    job.put("SourceData", result.value)
                    jobs.put(job)
                    req.put("Jobs", jobs)

                    // The inner result shadows the loaded document data; from here on it holds the
                    // send outcome, and the status update below runs only if it has no error.
                    var result = if (directSend) {
                        val taskId = repo.sendEntityOnline("FinDocuments", docId, true, req)
                        val resp = taskId.getOrNull()
                        val respTaskId = resp?.jobID
                        if (!taskId.hasError) {
                            // A successful send without a job ID cannot be polled, so it is turned
                            // into a failure instead of being treated as sent.
                            if (respTaskId == null) {
                                Result.failure(getString("Δεν μπόρεσε να ληφθεί ο κωδικός εργασίας"))
                            } else {
                                // Poll for the job result of the online submission
                                repo.waitForResultFor(respTaskId, 5000L, 1000L, 0L)
                            }
                        } else {
                            // A failed online send is passed on unchanged so the shared error
                            // handling below logs and shows it.
                            taskId
                        }
                    } else {
                        repo.sendEntity("FinDocuments", req, true, true)
                    }

                    if (result.hasError) {
                        repo.logError(result.error)
                        showMessage(result.errorMessage)
                        // Returning here still runs the finally block, so loading is cleared on
                        // every exit path.
                        return@launch
                    }

                    // The status is written to storage before the manager and screen are told, so
                    // the screen never shows SUBMITTED for a document that was not stored as such.
                    repo.updateFinDocumentStatus(docId, RecordStatus.SUBMITTED)
                    manager.recordStatus = RecordStatus.SUBMITTED
                    command.postValue(
                        DocumentScreenCommand.UpdateActionVisibility(
                            RecordStatus.SUBMITTED,
                            manager.gatherData()
                        )
                    )
                    showToast(getString("Στάλθηκε επιτυχώς"))
                    saveFinished(false, directSend, this@DocumentViewModel.repo.collsGoToMain)
                } else {
                    showMessage(result.errorMessage)
                }
            } catch (throwable: Throwable) {
                reportError(throwable)
            } finally {
                setLoading(false)
            }
        }
    }

    fun allowExit() = manager.allowExit()

    fun saveDocument(activity: AppCompatActivity, action: ContextAction) {
        viewModelScope.launch {
            try {
                // A non-null value from the action's exception check stops the save and is
                // reported as an error.
                val error = action.exception?.evaluate(manager.gatherData())
                if (error != null) {
                    throw Throwable(error)
                }

                val closeInfo = manager.documentCloseInfo
                // The close prompt is shown only when the document is closeable and close needs
                // confirming; otherwise the result is saved at once with the closeable flag.
                if (!closeInfo.closeable || !closeInfo.confirmClose) {
                    saveDocumentResult(activity, closeInfo.closeable, false)
                } else {
                    with(closeInfo) {
                        command.postValue(
                            DocumentScreenCommand.AskCompleteDocument(
                                message,
                                positive,
                                negative,
                                neutral
                            )
                        )
                    }
                }
            } catch (throwable: Throwable) {
                reportError(throwable)
            }
        }
    }

    companion object
}
