package gr.dorbeno.sfa.screens.document.viewmodels

import android.net.Uri
import android.os.Handler
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.isTrue
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.apache.commons.lang3.BooleanUtils

class DocumentViewModel : BasePrintViewModel<DocumentRepository>() {
    private val params = ArrayList<PassedParamForCommand>()
    private lateinit var document: NewDocumentCommand
    private lateinit var manager: DocumentManager

    fun getDocument(): NewDocumentCommand {
        return document
    }

    override fun getParams(): List<PassedParamForCommand> {
        return params
    }

    private fun prepareSendEmail(
        uri: Uri,
        action: ContextAction,
        receiverId: String?,
        subjectId: String?
    ) {
        viewModelScope.launch {
            val resolvedAction = resolveAction(action)
            // Only a null params list falls through to the defaults; if params exist but none is
            // named receiverId, first throws NoSuchElementException instead of falling back.
            val receiver = resolvedAction.params?.first { par -> par.name == receiverId }?.getValue()
                ?: if (resolvedAction.hasParamValue(EMAIL_DEFAULT_RECEIVER)) {
                    resolvedAction.getParamValue(EMAIL_DEFAULT_RECEIVER)
                } else {
                    getFirstValueFromParam(action, receiverId)
                }

            val subject = resolvedAction.params?.first { par -> par.name == subjectId }?.getValue()
                ?: if (resolvedAction.hasParamValue(SUBJECT_DEFAULT_VALUE)) {
                    resolvedAction.getParamValue(SUBJECT_DEFAULT_VALUE)
                } else {
                    getFirstValueFromParam(action, subjectId)
                }

            val attachments = listOf(
                NewNetworkParam(
                    action.name,
                    uri.lastPathSegment,
                    uri.path,
                    "files",
                    "list"
                )
            )

            val commantToSend =
                DocumentCmd.SendDocumentEmailCmd(listOf(receiver), subject, attachments)

            sendCommand(DocumentScreenCommand.SendDocumentEmail(commantToSend))
        }
    }

    private fun getFirstValueFromParam(action: ContextAction, receiverId: String?): String {
        // receiverId must be non-null here; a null id throws before any lookup.
        return action.getParamValue(receiverId!!)
    }

    suspend fun doSignPdf(action: ContextAction, listActions: List<ContextAction>, official: Boolean) {
        // incrementVersion is passed on both the start and the end of loading, so observers see
        // two distinct loading changes around PDF creation.
        setLoading(true, incrementVersion = true)
        val file = manager.createPdf(fileName, requireNotNull(officialHeader), official, false)
        val filePath = file?.path
        setLoading(false, incrementVersion = true)
        // A blank path stops here with a toast; a null file skips this check and reaches the
        // failure toast in the else branch below.
        if (filePath?.isBlank() == true) {
            showToast("Η διαδρομή του αρχείου pdf είναι κενή")
            return
        }
        if (file != null && filePath != null) {
            // officialHeader was already required non-null for createPdf, and its principalId must
            // also be set, or this throws before the upload starts.
            val relatedId = officialHeader!!.principalId!!
            val relatedDescription =
                officialHeader.getRelatedDocumentDescription(file.length())

            getRepo().uploadPdfDoc(
                filePath, commandTitle.toString(), commandName, "", "", "", relatedId, "", relatedDescription, false, false,
                failedUpload = {
                }, uploadFinished = { success ->
                    if (success) {
                        showToast("Το (υπογεγραμμένο) αρχείο pdf ανεβάστηκε στον server")
                        manageSignedPDF(
                            filePath,
                            action.getParamValue("hasSendEmail").isTrue(),
                            action,
                            official,
                            true
                        )
                    }
                }
            )
        } else {
            showToast("Το αρχείο pdf δε μπόρεσε να δημιουργηθεί")
        }
    }

    fun signPdf(action: ContextAction, official: Boolean) {
        viewModelScope.launch {
            // Sub-actions come first, then the top-level actions; union drops duplicates and keeps
            // first-seen order.
            val listActions =
                document.actions.toList().flatMap { action -> action.subActions }
                    .union(document.actions).toList()
            doSignPdf(action, listActions, official)
        }
    }

    fun manageSignedPDF(
        filePath: String,
        sendEmail: Boolean,
        action: ContextAction,
        isOfficial: Boolean,
        alreadyUploaded: Boolean
    ) {
        if (filePath.isBlank()) {
            showToast("Η διαδρομή του αρχείου pdf είναι κενή")
            return
        }
        val file = File(filePath)

        val relatedDocsCommand = action.getParamValue("RelDocsCommand")
        val relatedDocsAction =
            document.actions.firstOrNull { c -> c.command == relatedDocsCommand || c.actionName == relatedDocsCommand }

        // The authority is the package name plus ".provider", which has to match the FileProvider
        // declared for the app.
        val uri = repo.fileToUri(app.applicationContext, "${app.packageName}.provider", file)
        if (relatedDocsAction != null) {
            // runBlocking blocks the calling thread until the action is resolved, because this
            // method is not a suspend function.
            val relatedDocsActionResolved = runBlocking { resolveAction(relatedDocsAction) }
            val localSendToCommand = action.getParamValue("RelDocsEntityIdParam")
            val entityType = action.getParamValue("RelDocsEntityParam")

            val entity = relatedDocsActionResolved.params
                ?.firstOrNull { param -> param.name == entityType }
                ?.value

            val entityId = relatedDocsActionResolved.params
                ?.firstOrNull { param -> param.name == localSendToCommand }
                ?.value

            // Only the last path segment is used, as the base file name for the upload.
            val fileName = filePath.split("/")

            if (entity != null && entityId != null) {
                // The upload happens only when the PDF was not already uploaded; the toast appears
                // only when it was already uploaded and no email follows.
                if (!alreadyUploaded) {
                    val description =
                        if (isOfficial) "Signed official report" else "Signed local report"
                    // The entity id may be a binding expression resolved against the document
                    // data; if it resolves to null, the raw id is used.
                    val sendToPK = DataBindingResolver.resolve(
                        entityId,
                        RowColumnBrowser(manager.gatherData().data)
                    ) ?: entityId
                    uploadRelatedDocument(
                        entity,
                        sendToPK,
                        fileName.last().replace(".pdf", "${System.currentTimeMillis()}.pdf"),
                        description,
                        uri,
                        file
                    )
                } else if (!sendEmail) {
                    showToast(getString("Το υπογεγραμμένο pdf δεν θα σταλεί στα related documents καθώς έχει σταλεί στο παρελθόν"))
                }
            }
        }

        if (sendEmail) {
            // Unlike the union used elsewhere, + keeps duplicates, but firstOrNull still returns
            // the first match, which favours sub-actions.
            val listActions =
                document.actions.flatMap { action -> action.subActions } + document.actions
            if (isOfficial) {
                // BooleanUtils.toBoolean accepts values such as "true", "yes" and "on" regardless
                // of case; null gives false.
                if (BooleanUtils.toBoolean(action.getParamValue("hasOfficialEmail"))) {
                    // Once the email flag is set, the command, receiver and subject parameters
                    // must all be present or the !! operators throw.
                    val hasOfficialEmailCommand = action.getParamValue("OfficialEmailCommand")!!

                    val hasOfficialEmailAction = listActions
                        .firstOrNull { c -> c.command == hasOfficialEmailCommand || c.actionName == hasOfficialEmailCommand }

                    val officialReceiver = action.getParamValue("OfficialEmailReceiverParam")!!
                    val officialSubject = action.getParamValue("OfficialEmailSubjectParam")!!

                    // Handler() binds to the calling thread's Looper, so this must run on a thread
                    // that has one. The email is sent 1.5 s later, and a missing matching action
                    // throws only at that point.
                    Handler().postDelayed({
                        prepareSendEmail(uri, hasOfficialEmailAction!!, officialReceiver, officialSubject)
                    }, 1500)

                }
            } else {
                if (BooleanUtils.toBoolean(action.getParamValue("hasLocalEmail"))) {
                    val hasLocalEmailCommand = action.getParamValue("LocalEmailCommand")!!

                    val hasLocalEmailAction = listActions
                        .firstOrNull { c -> c.command == hasLocalEmailCommand || c.actionName == hasLocalEmailCommand }

                    val localReceiver = action.getParamValue("LocalEmailReceiverParam")!!
                    val localSubject = action.getParamValue("LocalEmailSubjectParam")!!

                    Handler().postDelayed({
                        prepareSendEmail(uri, hasLocalEmailAction!!, localReceiver, localSubject)
                    }, 1500)
                }
            }
        }
    }

    private fun uploadRelatedDocument(
        entity: String,
        sendTo: String,
        name: String,
        description: String,
        fileUri: Uri?,
        file: File
    ) {

        viewModelScope.launch {

            // The three callbacks run for success, resolution failure and a fault message, in that
            // order.
            getRepo().uploadSingleFile(entity, sendTo, false, "", "", fileUri, file,
                {
                    showToast("Ανέβασμα σε σερβεροe")
                }, {
                    // The character arguments are ignored; failed only shows a fixed toast.
                    failed('a','b')
                }, {
                    getLogger().logDebug("uploadPdfDocResult: fault $it")
                    showToast(it)
                }, null)
        }
    }

    suspend fun resolveAction(action: ContextAction): ContextAction {
        return getCommandManager().resolveAction(action, this)
    }

    private fun failed(
        officialSyncActionContainer: Char,
        code: Char
    ) {
        showToast("Fail to resolve file")
    }

    fun openSelectDocumentSignDialog(curAction: ContextAction) {
        setLoading(true)
        viewModelScope.launch {
            val hasOfficialPDF = curAction.getParamValue("hasOfficialPDF").isTrue()
            val hasLocalPDF = curAction.getParamValue("hasLocalPDF").isTrue()
            val listActions =
                document.actions.toList().flatMap { action -> action.subActions }
                    .union(document.actions).toList()

            // Only when both PDF types are enabled is the user asked to choose; otherwise the
            // single available type is signed directly.
            if (hasOfficialPDF && hasLocalPDF) {
                // postValue is used because this code runs inside a coroutine and may be off the
                // main thread.
                command.postValue(DocumentScreenCommand.SelectDocumentSignType(curAction))
            } else if (hasOfficialPDF) {
                doSignPdf(curAction, listActions, true)
            } else if (hasLocalPDF) {
                doSignPdf(curAction, listActions, false)
            } else {
                showToast(getString("Δεν υπάρχουν διαθέσιμοι τύποι φόρμας προς υπογραφή"))
            }
            // Loading is cleared only after doSignPdf has finished, including its own loading
            // toggles.
            setLoading(false)
        }

    }
}
