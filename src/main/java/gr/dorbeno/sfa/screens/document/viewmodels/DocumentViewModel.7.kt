package gr.dorbeno.sfa.screens.document.viewmodels

import android.net.Uri
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.utils.isTrue
import gr.dorbeno.sfa.utils.nullWhenBlank
import java.io.File
import kotlinx.coroutines.launch

class DocumentViewModel : BasePrintViewModel<DocumentRepository>() {

    lateinit var manager: DocumentManager

    private val repository: DocumentRepository

    // region Uploading Related Documents

    private fun uploadRelatedDocument(entityName: String, entityId: String, newName: String,
                                      description: String, uri: Uri, file: File) {
        setLoading(true)
        viewModelScope.launch {
            try {
                // A blank entity id falls back to the current document's id.
                val response = repo.sendRelatedDocumentToServer(entityName, uri, newName, description, entityId.ifBlank { manager.documentId })

                if (response.hasError) {
                    showToast("Η αποστολή του αρχείου απέτυχε")
                    processUnsentPDF(file)
                } else {
                    showToast("Το αρχείο στάλθηκε επιτυχώς")
                    renameUnsentPDF(file)
                }

            } catch (ex: Throwable) {
                reportError(ex.message)
                showToast("Η αποστολή του αρχείου απέτυχε")
                processUnsentPDF(file)
            } finally {
                setLoading(false)
            }
        }
    }

    private fun renameUnsentPDF(file: File) {

        // The "us_" prefix marks a file that has not been sent; a successful upload removes it so
        // the file name shows it was delivered.
        if (file.absolutePath.contains("us_")) {
            val parts = file.absolutePath.split("/")

            val oldFileName = parts[parts.size - 1]
            val newFileName = oldFileName.replace("us_", "").trim()

            // Replaces every occurrence of the old name in the path, so a directory with the same
            // name would also change.
            val newPath = file.absolutePath.replace(oldFileName, newFileName)

            val newFile = File(newPath)
            file.renameTo(newFile)
        }
    }

    private fun processUnsentPDF(file: File) {

        // Guarded so a failed upload of an already-marked file does not get a second prefix.
        if (!file.absolutePath.contains("us_")) {
            val parts = file.absolutePath.split("/")

            val oldFileName = parts[parts.size - 1]
            val newFileName = "us_" + parts[parts.size - 1]

            val newPath = file.absolutePath.replace(oldFileName, newFileName)

            val newFile = File(newPath)
            file.renameTo(newFile)
        }
    }

    // endregion

    // region Official Docs

    internal suspend fun doDownloadPdfBody(action: ContextAction, offline: Boolean): Result<File?> {
        return try {
            // The entry id comes from the action first, then from the manager; blank values count
            // as missing.
            val entryId = action.get("entryId")?.value?.nullWhenBlank()
                ?: manager.documentId.nullWhenBlank()
                ?: throw Throwable(getString("Δεν έχει οριστεί Entry Id για την εντολή λήψης pdf"))

            val origin = action.get("origin")?.value?.toIntOrNull()
                ?: throw Throwable(getString("Δεν έχει οριστεί η παράμετρος Origin για την εντολή λήψης pdf"))

            val doNotAskToSendEmail = action.get("email")?.value.isTrue()
            val doNotAskToSendMail = action.get("draft")?.value.isTrue()
            val cancelledId = action.get("cancelledId")?.value

            val result = repo.downloadPdf(
                entryId,
                origin,
                doNotAskToSendMail,
                doNotAskToSendEmail,
                cancelledId,
                offline)

            // A failed download throws here and turns into a failure result below.
            Result.success(result.getOrThrow)

        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    fun officialDocAction(action: ContextAction) {
        setLoading(true)
        viewModelScope.launch {
            try {
                doOfficialDocAction(action)
            } catch (ex: Throwable) {
                reportError(ex)
            } finally {
                setLoading(false)
            }
        }
    }

    internal suspend fun doOfficialDocAction(action: ContextAction) {
        // Test Internet Connection
        val hasInternet = repo.hasInternet()
        if (!hasInternet) {
            showWarning("Αδυναμία σύνδεσης με τον Server")
            return
        }

        val localAction = resolveAction(action)

        // The check value picks how a server-side failure is handled; a missing or non-numeric
        // value falls back to 3.
        val onError = localAction.get("check")?.value?.toIntOrNull() ?: 3

        val result = doDownloadPdfBody(localAction, offline = false)
        // Only a message containing "Internal Server Error" counts as a server-side failure; other
        // errors are rethrown unchanged.
        val failureFromServer = result.hasError && result.errorMessage.contains("Internal Server Error", ignoreCase = true)

        val errorMsg = if (failureFromServer) {
            // Strips the status prefix and phrase, e.g. "Error 500: Internal Server Error - No
            // provider" becomes "No provider".
            result.errorMessage.replace("Error 500:", "", ignoreCase = true)
                               .replace("Internal Server Error", "", ignoreCase = true)
                               .trim('-', ' ')

        } else {
            ""
        }

        // A server-side failure with check 2 posts a question to the screen instead of failing;
        // the action is passed along so it can be run again.
        if (failureFromServer && onError == 2) {
            command.postValue(DocumentScreenCommand.NoProviderQuestion(errorMsg, localAction))
        } else if (!failureFromServer || onError != 1) {

            if (failureFromServer)
                throw Throwable(errorMsg)

            else if (result.hasError)
                throw result.error

            else {
                (manager as? OrderManager)?.run {
                    markPrinted()
                }
                officialPdfAction(result.getOrThrow, localAction)
            }
        } else {
            // Retry the download in offline mode
            val offlineResult = doDownloadPdfBody(localAction, offline = true)
            officialPdfAction(offlineResult.getOrThrow, localAction)
        }

    }

    // endregion

    companion object
}
