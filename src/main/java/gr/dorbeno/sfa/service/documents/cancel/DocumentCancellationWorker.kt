package gr.dorbeno.sfa.service.documents.cancel

import gr.dorbeno.sfa.data.repos.DocumentCancellationRepository
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.service.CoreService
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Worker helper class for [DocumentCancellationService]: checks that a sent document may be
 * cancelled, asks the server to cancel it under the document's cancel numbering, waits for the
 * server's job to finish and then marks the document cancelled locally. Every step is reported to
 * the parent service as a [DocumentCancellationState].
 */
internal class DocumentCancellationWorker(
    private val parent: CoreService<DocumentCancellationState>,
    private val repo: DocumentCancellationRepository
) {
    private val translator: Localization by lazy(DocumentCancellationWorkerTranslatorProvider)
    private var workJob: Job? = null

    /**
     * Called from the parent service to start cancelling [documentId] for the given [justification].
     */
    fun startCancellation(documentId: String, justification: String) {
        parent.started()
        workJob = parent.launch {
            cancelDocument(documentId, justification)
        }
    }

    /**
     * Stops a running cancellation; a cancelled job saves nothing locally.
     */
    fun cancelJob() {
        workJob?.cancel()
        workJob = null
        parent.finished()
    }

    private suspend fun cancelDocument(documentId: String, justification: String) {
        try {
            parent.sendState(DocumentCancellationState.Initializing)
            // The cancellation is registered by the server, so it cannot go on without a connection.
            if (!repo.pingServer()) {
                parent.sendState(DocumentCancellationState.NoConnection)
                return
            }

            // Step 1 - Validating that the document can be cancelled
            parent.sendState(DocumentCancellationState.ValidateDocument)
            validate(documentId)

            // Step 2 - Building the cancellation request from the document and its cancel numbering
            parent.sendState(DocumentCancellationState.BuildCancellingDocument)
            val document = repo.loadDocument(documentId).getOrThrow
            val numbering = repo.loadCancelNumbering(
                document["CompanyId"]?.toString() ?: "",
                document["DocumentTypeId"]?.toString() ?: "",
                document["DocumentNumberingId"]?.toString() ?: ""
            ).getOrThrow
            val request = buildRequest(documentId, justification, numbering)

            // Step 3 - Sending the request to the server
            parent.sendState(DocumentCancellationState.SendingCancellingDocument)
            val ticket = repo.sendCancelRequest(documentId, request).getOrThrow
            val jobId = ticket.jobID
                ?: throw MessageThrowable("Δεν μπόρεσε να ληφθεί ο κωδικός εργασίας")

            // Step 4 - Waiting until the server has processed the cancellation
            parent.sendState(DocumentCancellationState.WaitingForReply)
            repo.waitForResultFor(jobId).getOrThrow

            // Step 5 - Building the local changes that mirror the server's cancellation
            parent.sendState(DocumentCancellationState.BuildingCancelResult)
            val finDocumentId = document["FinDocumentId"]?.toString()

            // Step 6 - Saving: the document (and its financial document) is cancelled and the
            // cancel numbering moves on to the number that was used
            parent.sendState(DocumentCancellationState.SavingCancelResult)
            repo.execute("UPDATE Documents SET Status = 2 WHERE DocumentId = ?", arrayOf<Any?>(documentId)).getOrThrow
            if (!finDocumentId.isNullOrBlank()) {
                repo.execute("UPDATE FinDocuments SET Status = 2 WHERE FinDocumentId = ?", arrayOf<Any?>(finDocumentId)).getOrThrow
            }
            repo.execute(
                "UPDATE Numberings SET CurrentNumber = ? WHERE NumberingId = ?",
                arrayOf<Any?>(numbering.nextNumberToUse, numbering.numberingId)
            ).getOrThrow

            parent.sendState(DocumentCancellationState.Finished.Successfully)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            repo.logError(e)
            parent.sendState(
                DocumentCancellationState.Finished.Failed(
                    e.message ?: translator.translate("Άγνωστο Λάθος")
                )
            )
        } finally {
            if (currentCoroutineContext().isActive) {
                parent.finished()
            }
        }
    }

    /**
     * Throws with the reason when the document may not be cancelled: it has not reached the server
     * yet, its state does not allow it, its date is closed for cancellations or it has already been
     * transformed into another document.
     */
    private suspend fun validate(documentId: String) {
        if (repo.isDocumentOffline(documentId).getOrThrow) {
            throw MessageThrowable("Το παραστατικό δεν έχει αποσταλεί και δεν μπορεί να ακυρωθεί")
        }
        if (!repo.canCancelDocument(documentId).getOrThrow) {
            throw MessageThrowable("Το παραστατικό δεν μπορεί να ακυρωθεί")
        }
        if (!repo.allowCancelDocumentToday(documentId).getOrThrow) {
            throw MessageThrowable("Η ακύρωση του παραστατικού δεν επιτρέπεται σήμερα")
        }
        if (repo.isTransformedDocument(documentId).getOrThrow) {
            throw MessageThrowable("Το παραστατικό έχει μετασχηματιστεί και δεν μπορεί να ακυρωθεί")
        }
    }

    /**
     * One CancelEntry job for the document; its source data carries the justification and the
     * series and number the cancelling document takes.
     */
    private fun buildRequest(
        documentId: String,
        justification: String,
        numbering: CancellingDocumentNumberingData
    ): JSONObject {
        val sourceData = JSONObject()
            .put("DocumentId", documentId)
            .put("Justification", justification)
            .put("DocumentTypeId", numbering.docType)
            .put("DocumentTypeCode", numbering.docTypeCode)
            .put("CancelNumberingId", numbering.numberingId)
            .put("NumberingDisplayCode", numbering.numberingDisplayCode)
            .put("DocumentNumber", numbering.formattedNumber)
        val job = JSONObject()
            .put("EntityName", "Documents")
            .put("EntityID", documentId)
            .put("Action", "CancelEntry")
            .put("SourceData", sourceData)
        return JSONObject().put("Jobs", JSONArray().put(job))
    }
}
