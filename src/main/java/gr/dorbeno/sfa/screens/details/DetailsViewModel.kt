/*
 * Backs a record details screen: it builds the screen's details command from the launching intent,
 * then serves that command's context actions. Those actions cover saving the edited record,
 * sending changed entities to the server, downloading, signing, uploading and mailing PDFs,
 * cancelling documents, changing activity status, dialing, browsing, mapping and tax-id lookup.
 * Results reach the screen as ScreenCommand values posted on the inherited command LiveData, and
 * most asynchronous work runs in viewModelScope between setLoading(true) and setLoading(false).
 * Construction must run initialize before the cancellation receiver is registered, and onCleared
 * unregisters it and disposes the repository. Nearly every action handler reads detailsCommand, so
 * it only works once initialize has succeeded.
 */
package gr.dorbeno.sfa.screens.details

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.commands.CommandFactory
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.commands.appcommands.details.DetailsCommand
import gr.dorbeno.sfa.data.api.entities.RelatedDocument
import gr.dorbeno.sfa.data.api.entities.TicketResponse
import gr.dorbeno.sfa.data.repos.DetailsRepository
import gr.dorbeno.sfa.data.repos.entities.ActivityStatusData
import gr.dorbeno.sfa.data.repos.entities.Module
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.base.ScreenCommand.MakeCall
import gr.dorbeno.sfa.screens.base.ScreenCommand.MultiCommand
import gr.dorbeno.sfa.screens.base.ScreenCommand.NavigateTo
import gr.dorbeno.sfa.screens.base.ScreenCommand.OpenSite
import gr.dorbeno.sfa.screens.base.ScreenCommand.SendMail
import gr.dorbeno.sfa.screens.base.ScreenCommand.ShowProgress
import gr.dorbeno.sfa.screens.base.ScreenCommand.StartCommand
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.details.DetailsScreenCommand.Finish
import gr.dorbeno.sfa.screens.details.DetailsScreenCommand.MarkSaved
import gr.dorbeno.sfa.screens.details.DetailsScreenCommand.OpenPdf
import gr.dorbeno.sfa.screens.details.DetailsScreenCommand.Refresh
import gr.dorbeno.sfa.screens.details.DetailsScreenCommand.SelectDocumentSignType
import gr.dorbeno.sfa.screens.details.DetailsScreenCommand.ShowCancellationJustification
import gr.dorbeno.sfa.screens.details.DetailsScreenCommand.ShowHeaderUDFDialog
import gr.dorbeno.sfa.screens.details.DetailsScreenCommand.ShowPdfSignDialog
import gr.dorbeno.sfa.screens.details.DetailsScreenCommand.ShowSelectionDialog
import gr.dorbeno.sfa.screens.details.DetailsScreenCommand.UpdateValues
import gr.dorbeno.sfa.service.ServiceInteractions
import gr.dorbeno.sfa.service.ServiceType
import gr.dorbeno.sfa.service.documents.cancel.DocumentCancellationState
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.MirrorFieldQuery
import gr.dorbeno.sfa.utils.data.DataManager
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.isTrue
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.nullWhenBlank
import gr.dorbeno.sfa.utils.withIn
import java.io.File
import java.util.Date
import org.apache.commons.lang3.BooleanUtils
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DetailsViewModel(
    application: Application,
    private val svc: ServiceInteractions,
    repo: DetailsRepository,
    intent: Intent? = null,
    dispatchers: IDispatchers = AppDispatchers,
    runInit: Boolean = true
) : BasePrintViewModel<DetailsRepository>(
    application,
    repo,
    dispatchers,
    runInit
) {
    /**
     * Computed on first access; within this class only the actions list reads it, to filter
     * commands that contain "anew/".
     */
    private val module: Module by lazy(DetailsViewModelModuleClosure2(repo))
    /**
     * Set by initialize from the intent's command name; if initialize fails it stays unset and
     * reading it throws UninitializedPropertyAccessException.
     */
    lateinit var detailsCommand: DetailsCommand
        internal set
    /**
     * Parameters passed in the intent and handed to CommandFactory; empty when the intent carries
     * none.
     */
    lateinit var passedParams: ArrayList<PassedParamForCommand>
        private set

    /**
     * Holds the current record in dataRow; isActionEnabled compares its docCompanyId and save
     * copies it as the base of the data to store.
     */
    val dataManager = DataManager()
    val title = MutableLiveData<String>()

    // created before the receivers are bound in init
    private val cancellationReceiver: BroadcastReceiver by lazy(DetailsViewModelCancellationReceiverClosure2(this))

    val recordStatus: RecordStatus?
        get() = null

    init {
        // initialize must come first so the command exists before any receiver callback can reach
        // this model.
        initialize(intent)
        updateReceivers()
    }

    /**
     * Builds detailsCommand from the intent extras; any failure, including a missing intent or
     * command name or a cast failure, goes to reportError instead of escaping the constructor.
     */
    private fun initialize(intent: Intent?) = try {
        // A null intent throws before passedParams is assigned, so both lateinit properties stay
        // unset in that case.
        if (intent == null) throw Exception(getString("Η οθόνη λεπτομερειών δεν αρχικοποιήθηκε σωστά"))
        val commandName = intent.getStringExtra("PARAM_DETAILS_COMMAND")
                ?: throw Exception(getString("Μη έγκυρη ρύθμιση, δεν δόθηκε εντολή λεπτομερειών"))
        passedParams = arrayListOf()
        if (intent.hasExtra("PARAM_PASSED_PARAMS")) {
            // A present extra whose list comes back null is treated the same as an absent one: an
            // empty list.
            passedParams = intent.getParcelableArrayListExtra<PassedParamForCommand>("PARAM_PASSED_PARAMS") ?: arrayListOf()
        }
        // The factory result must be a DetailsCommand; any other command type fails the cast and
        // is reported.
        detailsCommand = CommandFactory.createCommand(commandName, passedParams) as DetailsCommand
    } catch (e: Exception) {
        reportError(e)
    }

    /**
     * Turns loading on and hands the resume work to a coroutine in viewModelScope.
     */
    fun onActivityResume() {
        setLoading(true)
        viewModelScope.launch(block = DetailsViewModelOnActivityResumeClosure(this))
    }

    /**
     * Decides whether an action can run on the current record. With no exception rule, or a rule
     * with no selector whose source is docCompanyId, the action is enabled. Otherwise the record's
     * docCompanyId must match the repository's company id, ignoring case; for example company 12
     * matches "12". A null company id disables it.
     */
    fun isActionEnabled(action: ContextAction): Boolean =
            action.exception?.run {
                val docCompanySelectors = selectorDefinitions.count { it.source == "docCompanyId" }
                if (docCompanySelectors == 0) true
                else {
                    val companyId = repo.getCompanyId()
                    if (companyId != null) dataManager.dataRow.getString("docCompanyId").equals(companyId.toString(), true) else false
                }
            } ?: true

    /**
     * Opens the related documents list for the record. Nothing happens except the loading toggle
     * when id or entity is null, and exceptions are only printed, not reported.
     */
    fun getRelatedDocuments(id: String?, entity: String?, data: CursorRow) {
        viewModelScope.launch {
            setLoading(true)
            try {
                if (id != null && entity != null) {
                    // The id may be a binding against the row; if it does not resolve, the raw id
                    // is used as the related id.
                    val relatedId = DataBindingResolver.resolve(id, RowColumnBrowser(data)) ?: id
                    // The fetched list is used only to detect an error; the list screen gets just
                    // relatedId and entity as parameters.
                    val relatedDocumentsList = repo.fetchRelatedDocuments(relatedId)
                    when {
                        relatedDocumentsList.hasError -> reportError(relatedDocumentsList.error)
                        else -> {
                            val passedParams = arrayListOf(PassedParamForCommand("relatedId", relatedId),
                                                           PassedParamForCommand("entity", entity))
                            command.postValue(StartCommand("anew/customers/related_documents_list.vwd",
                                                           passedParams))
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                setLoading(false)
            }
        }
    }


    /**
     * Suspending variant that returns the related documents directly; a blank id or a repository
     * error both give null.
     */
    suspend fun getRelatedDocumentsList(id: String): List<RelatedDocument>? {
        if (id.isBlank()) return null
        val relatedDocumentsList = repo.fetchRelatedDocumentsAsList(id)
        return if (!relatedDocumentsList.hasError) relatedDocumentsList.value else null
    }

    /**
     * Saves the record on the IO dispatcher: merges tab values over a copy of the current row,
     * validates the action and widget warnings, stores through EntitiesHandler2, then posts the
     * follow-up commands as one MultiCommand.
     */
    fun save(orgAction: ContextAction, tabs: DetailTabsAdapter, mirrorQueries: List<MirrorFieldQuery>) {
        viewModelScope.launch(Dispatchers.IO) {
            setLoading(true)
            try {
                // Location is optional; a failed lookup gives null and the save continues without
                // it.
                val loc = repo.getLocation().getOrNull()
                // Each tab's live values override same-named columns of the copied row, so
                // dataManager.dataRow itself is left unchanged.
                val detailsData = tabs.allDetailsData.map { it.key to it.value.value }.toMap()
                val data = dataManager.dataRow.copy().apply {
                    data.putAll(detailsData)
                }
                // Throws when the action's exception rule yields a message, which ends the save in
                // the catch block before anything is stored.
                val action = resolveCheckedAction(orgAction, data)
                //check if any view has warnings
                for (i in 0 until tabs.count) {
                    val f = tabs.getFragmentInPosition(i) as? DetailsViewFragment
                    f?.detailView?.widgets?.run {
                        val widgetValues = this.map { it.definition.name to it.value?.toString() }.toMap()
                        // Takes the first widget whose hasValidValue returns a message; every
                        // widget sees the values of all widgets in its own view for cross-field
                        // checks.
                        val warning = firstNotNullOfOrNull {
                            it.hasValidValue(widgetValues)
                        }
                        if (warning != null) {
                            // there is a warning message from the view
                            showWarning(warning)
                            // Leaves the coroutine without saving; the finally block still clears
                            // loading.
                            return@launch
                        }
                    }
                }
                val handler = EntitiesHandler2(translator, mirrorQueries)
                val errorMsg = handler.saveEntity(app,
                                                  data,
                                                  tabs,
                                                  detailsCommand,
                                                  loc)
                // A non-null message from saveEntity becomes a Throwable so the catch below
                // reports it and skips the success path.
                if (errorMsg != null) throw Throwable(errorMsg)
                showToast("Οι αλλαγές αποθηκεύτηκαν")
                val commands = ArrayList<ScreenCommand>()
                //check if command must be executed on succeed
                action.getParamValue("openAfter")?.run {
                    // there is an open command
                    var openAfterParams = action.params.filter { it.name.startsWith("openAfter_", true) }
                        .map { PassedParamForCommand(it.name.substring("openAfter_".length), it.value) }
                    commands.add(StartCommand(this, openAfterParams))
                }

                // closeOnSuccess ends the screen with Finish; otherwise MarkSaved is posted and
                // the screen stays open.
                if (action.getParamValue("closeOnSuccess").isTrue()) {
                    commands.add(Finish)
                } else {
                    commands.add(MarkSaved)
                }
                // Sending happens before the commands are posted; if doSend throws, the error is
                // reported and none of the follow-up commands are posted, although the entity has
                // already been saved.
                if (action.sendOnSave) doSend(action, data)
                command.postValue(MultiCommand(commands))
            } catch (ex: Throwable) {
                reportError(ex)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Resolves the action against the row through the base class, then evaluates its exception
     * rule; a non-blank result is thrown so callers can report it as the reason the action is
     * blocked.
     */
    fun resolveCheckedAction(orgAction: ContextAction, data: CursorRow): ContextAction{
        val action = super.resolveAction(orgAction,data)
        action.exception?.evaluate(data)?.takeIf { it.isNotBlank() }?.run { throw Throwable(this) }
        return action
    }

    /**
     * Chooses how to sign from the action's hasOfficialPDF and hasLocalPDF flags: both flags let
     * the user pick, one flag signs that form directly, and neither shows a toast.
     */
    fun openSelectDocumentSignDialog(curAction: ContextAction, data: CursorRow) {
        setLoading(true)
        viewModelScope.launch {
            try {
                val hasOfficialPDF = curAction.getParamValue("hasOfficialPDF").isTrue()
                val hasLocalPDF = curAction.getParamValue("hasLocalPDF").isTrue()
                // Sub-actions and top-level actions are merged into one list; union drops
                // duplicates, so the target PDF command can be found at either level.
                val allActions = detailsCommand.actions.flatMap { it.subActions }.union(detailsCommand.actions).toList()
                when {
                    hasOfficialPDF && hasLocalPDF -> command.postValue(SelectDocumentSignType(curAction))
                    hasOfficialPDF -> doSignPdf(curAction, data, allActions, true)
                    hasLocalPDF -> doSignPdf(curAction, data, allActions, false)
                    else -> showToast(getString("Δεν υπάρχουν διαθέσιμοι τύποι φόρμας προς υπογραφή"))
                }
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Handles a signed PDF file: uploads it as a related document when the action names a
     * related-docs command and its entity parameters, then optionally schedules an email with the
     * file's content Uri.
     */
    fun manageSignedPDF(filePath: String, sendEmail: Boolean, action: ContextAction, row: CursorRow, isOfficial: Boolean, alreadyUploaded: Boolean) {
        if (filePath.isBlank()) {
            showToast("Η διαδρομή του αρχείου pdf είναι κενή")
            return
        }
        val f = File(filePath)
        // The FileProvider authority is the package name plus ".provider"; the resulting Uri is
        // reused for both the upload and the email.
        val uri = repo.fileToUri(app.applicationContext, app.packageName + ".provider", f)
        val commandCode = action.getParamValue("RelDocsCommand")
        // The related-docs command is looked up only among top-level actions, matched by command
        // or actionName.
        val targetCommand = detailsCommand.actions.firstOrNull { it.run { command == commandCode || actionName == commandCode } }
        val relatedDocsParamName = action.getParamValue("RelDocsEntityIdParam")
        val relatedDocsParamValue = action.getParamValue("RelDocsEntityParam")
        // RelDocsEntityParam and RelDocsEntityIdParam name parameters of the target command, and
        // their values give the entity name and id for the upload.
        val relatedDocsEntityName = targetCommand?.params?.find { it.name == relatedDocsParamValue }?.value
        val relatedDocsEntityId = targetCommand?.params?.find { it.name == relatedDocsParamName }?.value
        val splitPath = filePath.split("/")

        if (relatedDocsEntityName != null && relatedDocsEntityId != null) {
            // A file uploaded before is not sent again; the toast explaining this is skipped when
            // an email follows.
            if (alreadyUploaded) {
                if (!sendEmail)
                    showToast(getString("Το υπογεγραμμένο pdf δεν θα σταλεί στα related documents καθώς έχει σταλεί στο παρελθόν"))
            } else {
                val type = if (isOfficial) "Signed official report" else "Signed local report"
                val extension = "pdf"
                uploadRelatedDocument(relatedDocsEntityName,
                                      relatedDocsEntityId,
                                      splitPath.last().replace(".$extension", "${System.currentTimeMillis()}.$extension"),
                                      type,
                                      uri,
                                      f)
            }
        }
        if (sendEmail) {
            val allActions = detailsCommand.actions.flatMap { it.subActions }.union(detailsCommand.actions)
            if (isOfficial) {
                if (BooleanUtils.toBoolean(action.getParamValue("hasOfficialEmail"))) {
                    // When hasOfficialEmail is true, the three OfficialEmail parameters are
                    // expected to be set; a missing one throws NullPointerException from this
                    // call.
                    val emailCommandCode: String = action.getParamValue("OfficialEmailCommand")!!
                    val targetCommand = allActions.firstOrNull { it.run { command == emailCommandCode || actionName == emailCommandCode } }
                    val receiverParam: String = action.getParamValue("OfficialEmailReceiverParam")!!
                    val subjectParam: String = action.getParamValue("OfficialEmailSubjectParam")!!
                    // The email is prepared 1500 ms later on the looper of the calling thread,
                    // after the upload coroutine has been started.
                    Handler().postDelayed({ prepareSendEmail(uri, targetCommand, receiverParam, subjectParam, row) }, 1500)
                }
            } else {
                if (BooleanUtils.toBoolean(action.getParamValue("hasLocalEmail"))) {
                    // Same rule for the local form: with hasLocalEmail true, the three LocalEmail
                    // parameters must all be present.
                    val emailCommandCode: String = action.getParamValue("LocalEmailCommand")!!
                    val targetCommand = allActions.firstOrNull { it.run { command == emailCommandCode || actionName == emailCommandCode } }
                    val receiverParam: String = action.getParamValue("LocalEmailReceiverParam")!!
                    val subjectParam: String = action.getParamValue("LocalEmailSubjectParam")!!
                    Handler().postDelayed({ prepareSendEmail(uri, targetCommand, receiverParam, subjectParam, row) }, 1500)
                }
            }
        }
    }

    /**
     * Signs the form type the user picked from the SelectDocumentSignType dialog, searching
     * sub-actions and top-level actions for the PDF command.
     */
    fun signPdf(action: ContextAction, data: CursorRow, official: Boolean) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val allActions = detailsCommand.actions.flatMap { it.subActions }.union(detailsCommand.actions).toList()
                doSignPdf(action, data, allActions, official)
            } finally {
                setLoading(false)
            }
        }
    }

    private fun prepareSendEmail(
            data: Uri?,
            emailAction: ContextAction?,
            receiverStr: String,
            subjStr: String,
            row: CursorRow) {
        // A null Uri returns before anything is launched, so no email is prepared without a file.
        viewModelScope.launch(block = DetailsViewModelPrepareSendEmailClosure(this, emailAction, row, receiverStr, subjStr, data ?: return))
    }

    /**
     * Marks a file whose upload failed by prefixing its name with "us_"; for example "/docs/a.pdf"
     * becomes "/docs/us_a.pdf". The check looks at the whole path, so a path already containing
     * "us_" is left alone.
     */
    private fun processUnsentPDF(f: File) {
        if (!f.absolutePath.contains("us_")) {
            val splitPath = f.absolutePath.split("/")
            val filename = splitPath.last()
            val updatedFilename = "us_" + splitPath.last()
            f.renameTo(File(f.absolutePath.replace(filename, updatedFilename)))
        }
    }

    /**
     * Reverses the unsent mark after a successful upload by deleting every "us_" in the file name,
     * so "/docs/us_a.pdf" becomes "/docs/a.pdf".
     */
    private fun renameUnsentPDF(f: File) {
        if (f.absolutePath.contains("us_")) {
            val splitPath = f.absolutePath.split("/")
            val filename = splitPath.last()
            val updatedFilename = splitPath.last().replace("us_", "").trim()
            f.renameTo(File(f.absolutePath.replace(filename, updatedFilename)))
        }
    }

    /**
     * Uploads the signed PDF and records the outcome on disk through the "us_" prefix, so unsent
     * files can be recognized later by name.
     */
    private fun uploadRelatedDocument(relatedDocsEntityName: String, relatedDocsEntityId: String, filename: String, description: String, uri: Uri, f: File) {
        setLoading(true)
        viewModelScope.launch {
            try {
                val relatedDocument = repo.sendRelatedDocumentToServer(relatedDocsEntityName, uri, filename, description, relatedDocsEntityId)
                if (relatedDocument.hasError) {
                    showToast(getString("Η αποστολή του αρχείου απέτυχε"))
                    processUnsentPDF(f)
                } else {
                    showToast(getString("Το αρχείο στάλθηκε επιτυχώς"))
                    renameUnsentPDF(f)
                }
            } catch (e: Throwable) {
                // A thrown error is reported and also handled like a failed response, so the file
                // is marked unsent in both failure paths.
                reportError(e.message)
                showToast(getString("Η αποστολή του αρχείου απέτυχε"))
                processUnsentPDF(f)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Produces the PDF to sign and opens the sign dialog. The official form is fetched through
     * downloadPdfBody without preview; the local form is rendered by the base class output.
     */
    internal suspend fun doSignPdf(action: ContextAction, data: CursorRow, listActions: List<ContextAction>?, official: Boolean) {
        val signPosition = action.getParamValue("signPosition")
        val target = if (official) "OfficialPDFCommand" else "LocalPDFCommand"
        // The signature image name defaults to "sign.png" when the action does not set one.
        val signName = action.getParamValue(if (official) "OfficialPDFSignName" else "LocalPDFSignName") ?: "sign.png"
        val targetName = action.getParamValue(target)
        // The target is matched by actionName or command against the value of OfficialPDFCommand
        // or LocalPDFCommand.
        val targetCommand = listActions?.firstOrNull { it.run { actionName == targetName || command == targetName } }
        // The official form is downloaded; the local form is produced here, as localDocAction does.
        val targetFile = if (official) downloadPdfBody(targetCommand, data, false) else targetCommand?.let { output(resolveAction(it, data), "") }
        val sign_move_h: String?
        sign_move_h = if (official && action.getParamValue("o-sign-move-h") != null)
            action.getParamValue("o-sign-move-h")
        else if (!official)
            action.getParamValue("l-sign-move-h")
        else 0.toString()
        // Offsets are parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of this method.
        var h: Int? = sign_move_h?.run { Integer.parseInt(this) }
        var v: Int? = when {
            official && action.getParamValue("o-sign-move-v") != null ->
                Integer.parseInt(action.getParamValue("o-sign-move-v")!!)
            !official && action.getParamValue("l-sign-move-v") != null ->
                Integer.parseInt(action.getParamValue("l-sign-move-v")!!)
            else -> 0
        }


        // For example, official with o-sign-move-h "15" and no o-sign-move-v gives MOVE=15 and
        // UP=0.
        val options = mapOf("MOVE" to (h ?: 0), "UP" to (v ?: 0))

        // A null file, whether from a missing target command or a failed download, ends in a toast
        // instead of the dialog.
        targetFile?.run { command.postValue(ShowPdfSignDialog(action, absolutePath, signPosition, true, signName, options)) }
                ?: showToast("Δεν κατέστη δυνατό να ληφθεί το αρχείο pdf")
    }

    /**
     * Downloads the activity PDF and previews it; the result file is not used here.
     */
    fun downloadPdf(action: ContextAction, data: CursorRow) {
        viewModelScope.launch {
            try {
                setLoading(true)
                downloadPdfBody(action, data, true)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Fetches the PDF for the action's activityId. With previewPDF it also posts OpenPdf carrying
     * the send, receiver and subject parameters. It returns the file, or null on any failure after
     * reporting it.
     */
    internal suspend fun downloadPdfBody(action: ContextAction?, data: CursorRow, previewPDF: Boolean = true): File? {
        try {
            val safeAction = action?.run { resolveCheckedAction(action,data) }
            // A null action, or a blank or missing activityId, throws here and is reported in the
            // catch, so the method returns null.
            val activityId = safeAction?.get("activityId")?.value.nullWhenBlank()
                    ?: throw Throwable(getString("Δεν καθορίστηκε αναγνωριστικό δραστηριότητας για την εντολή λήψης pdf"))
            val send = safeAction?.get("send")?.value.isTrue()
            val receiver = safeAction?.get("receiver")?.value
            val subject = safeAction?.get("subject")?.value.orEmpty()

            val pdfResponse = repo.downloadPdf(activityId)

            if (previewPDF) {
                // The preview is posted only for a successful response; the error branch below
                // then shows the failure.
                pdfResponse.takeIf { !it.hasError }?.run {
                    val actualFileUri = repo.fileToUri(app, app.packageName + ".provider", value)
                    command.postValue(OpenPdf(actualFileUri, send, receiver, subject))
                }
            }

            if (pdfResponse.hasError) {
                showMessage(pdfResponse.errorMessage, "Απέτυχε η λήψη pdf")
                return null
            }
            return pdfResponse.value
        } catch (throwable: Throwable) {
            reportError(throwable)
        }
        return null
    }

    fun send(action: ContextAction, data: CursorRow) {
        viewModelScope.launch {
            setLoading(true)
            try {
                doSend(action, data)
            } catch (throwable: Throwable) {
                reportError(throwable)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Sends the records selected by the action's "entity" parameters to the server as one Jobs
     * message, then marks the answered records as submitted. It throws when nothing qualifies or a
     * step fails.
     */
    internal suspend fun doSend(action: ContextAction, data: CursorRow) {
        val entities = action.params.filter { "entity".equals(it.name, true) && !it.value.isNullOrBlank() }
        if (entities.isEmpty()) throw MessageThrowable("Δεν βρέθηκαν οντότητες αποστολής")
        val schema = repo.loadSchema().getOrThrow
        val jobs = JSONArray()
        val browser = RowColumnBrowser(data)
        for (entity in entities) {
            val entDescr = entity.value
            // The entity parameter's text is a filter with bindings resolved against the row; the
            // value names the table.
            val entityFilter = DataBindingResolver.resolveEverything(entity.text, browser)
                    ?: throw MessageThrowable("Λάθος φίλτρο αποστολής", "$entity:${entity.text}")
            val entityTable = schema.find { it.name.equals(entDescr, true) }
                    ?: throw MessageThrowable("Ο πίνακας %s δεν βρέθηκε στο σχήμα της βάσης", "$entity:${entity.text}")
            val entityKey = entityTable.columns.find { it.primaryKey }?.name
                    ?: throw Throwable(getString("Δεν βρέθηκε το πρωτεύον κλειδί για %s", entity.text))
            // Dependent tables are those with exactly one foreign key pointing at this entity's
            // primary key; a table with two such keys is left out.
            val dependentEnt = schema.filter { ti ->
                ti.foreignKeys.count {
                    it.reference.equals(entDescr, true) && it.referenceField.equals(entityKey, true)
                } == 1
            }
            val dependencies = dependentEnt.map {
                val fk = it.foreignKeys.first { fkInfo ->
                    fkInfo.reference.equals(entDescr, true) && fkInfo.referenceField.equals(entityKey, true)
                }
                it.name to fk
            }.distinctBy { it.first }.toMap()
            val items = repo.loadDataAsJson(entDescr, entityFilter, dependencies).getOrThrow
            if (items.length() == 0) continue
            for (i in 0 until items.length()) {
                val dobj = items[i] as? JSONObject ?: continue
                val newObj = JSONObject()
                newObj.put("EntityID", dobj.getString(entityKey))
                newObj.put("EntityName", entityTable.name)
                // Rows without a RecordStatus are skipped, and so are rows whose status is neither
                // NEW nor MODIFIED, such as ones already submitted.
                val recordStatus = dobj.opt("RecordStatus") ?: continue
                val status = recordStatus.toString().toIntOrNull()?.let { RecordStatus.fromValue(it) }
                when (status) {
                    RecordStatus.NEW -> newObj.put("Action", "Insert")
                    RecordStatus.MODIFIED -> newObj.put("Action", "Update")
                    else -> continue
                }
                // Each job carries EntityID, EntityName, Action (Insert or Update) and the full
                // row as SourceData.
                newObj.put("SourceData", dobj)
                jobs.put(newObj)
            }
        }
        if (jobs.length() == 0) throw MessageThrowable("Δεν βρέθηκαν νέες ή τροποποιημένες οντότητες για αποστολή")
        val message = JSONObject()
        message.put("Jobs", jobs)
        val responses: List<TicketResponse>
        // Direct mode sends online with the first entity and the action's resolved entityId;
        // otherwise the repository's queued send is used. Both return ticket responses.
        if (repo.isDirect()) {
            responses = listOf(repo.sendEntityOnline(
                    entities.first().value,
                    resolveCheckedAction(action, data).get("entityId")?.value.nullWhenBlank()
                            ?: throw Exception("Δεν βρέθηκε τιμή για την παράμετρο Id"),
                    true, message).getOrThrow)
        } else responses = repo.sendEntity(entities.first().value, message).getOrThrow
        // Each response marks its record submitted using its table's primary key; a table missing
        // from the schema or without a key is logged and skipped rather than thrown.
        for (response in responses) {
            val tableInfo = schema.find { it.name.equals(response.entityName, true) }
            val pk = tableInfo?.columns?.find { it.primaryKey }?.name
            if (pk == null)
                repo.logError(Throwable(getString("Δεν βρέθηκε το πρωτεύον κλειδί για %s", response.entityName)))
            else repo.setSubmitted(response.entityName, pk, response.entityID)
        }
        showWarning("Επιτυχής συγχρονισμός")
    }


    /**
     * Opens the header UDF dialog. readonly, nameLookups, keyLookups, titlesTable and a numeric
     * domain are required, and a missing one is reported as an error.
     */
    fun displayFieldsView(action: ContextAction, row: CursorRow) {
        viewModelScope.launch {
            try {
                val resolved = resolveCheckedAction(action,row)
                val readOnly =
                    resolved.get("readonly")?.value.nullWhenBlank() ?: throw Exception("Δεν βρέθηκε τιμή για την παράμετρο readonly")
                val nameLookups =
                    resolved.get("nameLookups")?.value.nullWhenBlank() ?: throw Exception("Δεν βρέθηκε τιμή για την παράμετρο nameLookups")
                val keyLookups =
                    resolved.get("keyLookups")?.value.nullWhenBlank() ?: throw Exception("Δεν βρέθηκε τιμή για την παράμετρο keyLookups")
                val domain = resolved.get("domain")?.value?.toIntOrNull() ?: throw Exception("Δεν βρέθηκε τιμή για την παράμετρο domain")
                val alias: String? = resolved.get("alias")?.value.nullWhenBlank()
                val titlesTableName: String =
                    resolved.get("titlesTable")?.value.nullWhenBlank() ?: throw Exception("Δεν βρέθηκε τιμή για την παράμετρο titlesTable")
                // Parameters named data plus a suffix, case-insensitively, are passed with the
                // first four characters removed; for example dataCustomerId becomes CustomerId.
                val dataParams = resolved.params.filter { it.name.startsWith("data", true) }.map { it.name.substring(4) to it.value }.toMap()
                command.postValue(ShowHeaderUDFDialog(alias, dataParams, domain, titlesTableName, nameLookups, keyLookups, readOnly.toBoolean()))
            } catch (e: Exception) {
                reportError(e)
            }
        }
    }

    /**
     * Copies the payload keys whose names contain "Field" into a new row, then sets RecordStatus
     * from the row being built, not from the bundle. A null payload gives an empty row.
     */
    fun getAllFields(payload: Bundle?) = CursorRow().apply {
        payload?.run {
            keySet().filter { it.contains("Field") }.forEach {
                put(it, get(it))
            }
            put("RecordStatus", (if (this@apply.get("RecordStatus") == null) RecordStatus.NEW else RecordStatus.MODIFIED).value)
        }
    }

    /**
     * Renders the action's local document through the base class output; errors are not caught
     * here.
     */
    fun localDocAction(action: ContextAction, data: CursorRow?) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val resolved = resolveAction(action,data)
                super.output(resolved, "")
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Registers the cancellation receiver with the service on true and unregisters it on false;
     * init and onCleared call it in that order.
     */
    private fun updateReceivers(bind: Boolean = true) {
        if (bind) {
            svc.registerForUpdates(ServiceType.DocumentCancellation, cancellationReceiver)
        } else svc.unregisterForUpdates(ServiceType.DocumentCancellation, cancellationReceiver)
    }

    /**
     * Asks for a cancellation reason for the row's document. A blocking exception message is
     * reported and stops the request, and a row without DocumentId is ignored.
     */
    fun cancelDocument(action: ContextAction, data: CursorRow?) {
        action.exception?.evaluate(data)?.run { reportError(this);return }
        data?.run {
            getString("DocumentId")?.run {
                // The heading uses DocumentCode, then RefDocumentCode, then empty, followed by
                // today's date as dd/MM/yy.
                val docCode = getString("DocumentCode") ?: getString("RefDocumentCode") ?: ""
                val heading = this@DetailsViewModel.getString("Ακυρωτική: %s - %s", docCode, Date().toString("dd/MM/yy"))
                val status = getString("RecordStatus")?.toIntOrNull() ?: -1
                val docStatus = getString("Status")?.toIntOrNull() ?: 0
                // Cancellation needs RecordStatus 2, 6 or 7 and Status 1; a missing RecordStatus
                // counts as -1 and a missing Status as 0, so both block it.
                if (!status.withIn(arrayOf(2, 6, 7)) || docStatus != 1) {
                    showWarning("Δεν επιτρέπεται η ακύρωση του παραστατικού")
                    return
                }
                // Passes the document id and whether RecordStatus is 2 to the justification
                // dialog.
                command.postValue(ShowCancellationJustification(heading, this, status == 2))
            }
        }
    }

    /**
     * Starts the cancellation service with the entered reason; a null or blank reason only shows a
     * warning.
     */
    fun cancelDocument(docId: String, reason: String?) {
        when {
            reason.isNullOrBlank() -> showWarning("Υπήρξε πρόβλημα κατά την καταχώρηση του λόγου ακύρωσης")
            else -> svc.start(ServiceType.DocumentCancellation, docId, reason)
        }
    }

    /**
     * Turns a cancellation broadcast into screen commands. On success it hides progress and
     * refreshes; on failure or no connection it only hides progress; any other state updates the
     * progress text and value.
     */
    internal fun newCancellationMessage(intent: Intent) {
        val state = svc.interpretMessage<DocumentCancellationState>(ServiceType.DocumentCancellation, intent)
        LogCat.log(DetailsViewModelNewCancellationMessageStateClosure1x1(state))
        // A message the service cannot interpret gives null and is ignored after logging.
        state ?: return
        val screenMessage = getString(state.description)
        when (state) {
            is DocumentCancellationState.Finished.Successfully -> {
                command.postValue(MultiCommand(listOf(ShowProgress("", null), Refresh)))
                // The result warning is shown only while the screen is resumed; the progress
                // commands are posted either way.
                if (resumed) showWarning(screenMessage)
            }
            is DocumentCancellationState.Finished.Failed,
            is DocumentCancellationState.NoConnection -> {
                command.postValue(ShowProgress("", null))
                if (resumed) showWarning(screenMessage)
            }
            else -> command.postValue(ShowProgress(state.description, state.progress))
        }
    }

    /**
     * Dials the first parameter named phone, telephone or number, resolved against the row; a
     * blank value or failed resolution posts nothing.
     */
    fun makeCall(action: ContextAction, data: CursorRow) {
        val number = action.params.find { it.name.withIn(arrayOf("phone", "telephone", "number")) }
                ?.value ?: return
        if (number.isBlank()) return
        DataBindingResolver.resolve(number, RowColumnBrowser(data))?.run { command.postValue(MakeCall(this)) }
    }

    /**
     * Same lookup for url, website or site; the resolved address is posted as OpenSite.
     */
    fun openSite(action: ContextAction, data: CursorRow) {
        val site = action.params.find { it.name.withIn(arrayOf("url", "website", "site")) }
                ?.value ?: return
        if (site.isBlank()) return
        DataBindingResolver.resolve(site, RowColumnBrowser(data))?.run { command.postValue(OpenSite(this)) }
    }

    /**
     * Uses the parameter named "email", ignoring case, resolved against the row; a blank value
     * returns without posting.
     */
    fun sendEmail(action: ContextAction, data: CursorRow) {
        action.params.find { "email".equals(it.name, true) }?.value
                ?.run {
                    if (isBlank()) return
                    DataBindingResolver.resolve(this, RowColumnBrowser(data))?.run { command.postValue(SendMail(this)) }
                }
    }

    /**
     * Builds a geo: Uri from coordinates, or else latitude and longitude, with an optional address
     * query. For example lat 37.9, long 23.7 and address "Main St" give "geo:37.9,23.7?q=Main St".
     */
    fun navigate(action: ContextAction, data: CursorRow) {
        val params = action.params
        val address = params.find { "address".equals(it.name, true) }?.value
        val coordinates = params.find { "coordinates".equals(it.name, true) }?.value
        val latitude = params.find { "latitude".equals(it.name, true) }?.value
        val longitude = params.find { "longitude".equals(it.name, true) }?.value
        val addressResolved = DataBindingResolver.resolve(address, RowColumnBrowser(data))
        val coordinatesResolved = DataBindingResolver.resolve(coordinates, RowColumnBrowser(data))
        val latResolved = DataBindingResolver.resolve(latitude, RowColumnBrowser(data))
        val longResolved = DataBindingResolver.resolve(longitude, RowColumnBrowser(data))
        val uri = StringBuilder("geo:")
        when {
            // Presence is checked on the raw parameters, while the resolved values are what get
            // appended.
            coordinates != null -> uri.append(coordinatesResolved)
            latitude != null && longitude != null -> {
                uri.append(latResolved)
                uri.append(",")
                uri.append(longResolved)
            }
            else -> uri.append("0,0")
        }
        if (addressResolved != null) {
            uri.append("?q=")
            uri.append(addressResolved)
        }
        // With no position and no address the Uri is exactly "geo:0,0", and nothing is posted; an
        // address alone still navigates as "geo:0,0?q=…".
        if (uri.toString().equals("geo:0,0", true)) return
        command.postValue(NavigateTo(uri.toString()))
    }

    /**
     * Changes an activity's status. Without newStatusClass it lets the user pick a status from a
     * list; with it, it applies the first status of that class directly. A class with no match
     * does nothing.
     */
    fun showStatusSelect(action: ContextAction, data: CursorRow) {
        setLoading(true)
        viewModelScope.launch {
            try {
                val id = action.params.find { "id".equals(it.name, true) }?.value
                        ?: throw MessageThrowable("Δεν έχει οριστεί κλειδί για την αλλαγή κατάστασης")
                // The resolved id fills the picker properties and the direct update; the status
                // list uses the raw param.
                val activityId = DataBindingResolver.resolve(id, RowColumnBrowser(data))
                val newStatusClassStr = action.params.find { "newStatusClass".equals(it.name, true) }?.value
                val newStatusClass = newStatusClassStr?.toIntOrNull()
                val statuses = repo.getActivityStatuses(id).getOrThrow
                if (newStatusClass == null) {
                    val pickerItems = statuses.map { PickerItem(it.id, it.description, bundleOf("object" to it)) }
                    command.postValue(ShowSelectionDialog(title = null,
                                                          data = pickerItems,
                                                          payload = listOfNotNull("type" to "activityStatus", activityId?.let { "id" to it }).toMap()))
                } else {
                    val newStatus = statuses.find { it.classId == newStatusClass }
                    newStatus?.run { doUpdateActivityStatus(activityId ?: id, this) }
                }
            } catch (ex: MessageThrowable) {
                showWarning(ex.message)
            } catch (ex: Throwable) {
                reportError(ex)
            } finally {
                setLoading(false)
            }
        }
    }


    /**
     * Handles picker results. Only type activityStatus with a PickerItem, an id in the payload and
     * an ActivityStatusData under "object" leads to an update; anything else just toggles loading.
     */
    fun onSelection(selected: Parcelable, payload: Bundle?) {
        payload?.run {
            getString("type")?.let { type ->
                setLoading(true)
                viewModelScope.launch {
                    try {
                        if (type == "activityStatus") {
                            if (selected is PickerItem) {
                                payload.getString("id")?.let { id ->
                                    val status = selected.payload.getParcelable<Parcelable>("object") as? ActivityStatusData
                                    status?.run {
                                        doUpdateActivityStatus(id, this)
                                    }
                                }
                            }
                        }
                    } catch (ex: Throwable) {
                        reportError(ex)
                    } finally {
                        setLoading(false)
                    }
                }
            }
        }
    }

    /**
     * Stores the new status with the current location, if any; a repository error throws before
     * Refresh is posted.
     */
    internal suspend fun doUpdateActivityStatus(activityId: String, status: ActivityStatusData) {
        val loc = repo.getLocation().getOrNull()
        repo.setStatus(activityId, status, loc).getOrThrow
        command.postValue(Refresh)
    }

    /**
     * Disposes the repository and unregisters the cancellation receiver registered in init.
     */
    override fun onCleared() {
        super.onCleared()
        repo.dispose()
        updateReceivers(false)
    }

    /**
     * Looks up a 9-character tax id and posts the returned customer data as UpdateValues into the
     * fields named by the target parameters.
     */
    fun findTinInfo(tin: String?, params: List<PassedParamForCommand>) {
        viewModelScope.launch {
            setLoading(true)
            try {
                if (tin.isNullOrBlank()) {
                    showWarning("Παρακαλώ συμπληρώστε Α.Φ.Μ.")
                } else if (tin.length != 9) {
                    showWarning("ο Α.Φ.Μ. πρέπει να περιέχει 9 ψηφία")
                } else {
                    val data = repo.getCustomerInfo(tin).getOrThrow
                    // Inactive or outdated ids only produce a warning; the fields are still
                    // filled.
                    if (data.active && data.outOfDate) {
                        showWarning("Προσοχή!!! Το Α.Φ.Μ. είναι ενεργό αλλά έχει προγενέστερη ημερομηνία λήξης")
                    } else if (!data.active) {
                        showWarning("Προσοχή!!! Το Α.Φ.Μ. δεν είναι ενεργό")
                    }
                    var taxOffice = repo.getTaxOfficeId(data.taxOfficeCode)
                    // Tax office and profession ids are filled only when their lookups succeed;
                    // otherwise they keep whatever the customer data already holds.
                    if (!taxOffice.hasError) data.taxOfficeId = taxOffice.value
                    var profession = repo.getProfessionId(data.profession)
                    if (!profession.hasError) data.professionId = profession.value
                    val row = CursorRow()
                    // Each target parameter's value names the column to fill; for example
                    // targetName=CustName sets CustName to the name, or to the distinctive title
                    // when the name is null.
                    params.find { "targetName".equals(it.name, true) }
                            ?.run {
                                row.put(this.value, data.name ?: data.distinctiveTitle)
                            }
                    params.find { "targetDistinctiveTitle".equals(it.name, true) }
                            ?.run {
                                row.put(this.value, data.distinctiveTitle)
                            }
                    params.find { "targetTaxOfficeId".equals(it.name, true) }
                            ?.run {
                                row.put(this.value, data.taxOfficeId)
                            }
                    params.find { "targetStreet".equals(it.name, true) }
                            ?.run {
                                row.put(this.value, data.street)
                            }
                    params.find { "targetStreetNumber".equals(it.name, true) }
                            ?.run {
                                row.put(this.value, data.streetNumber)
                            }
                    params.find { "targetPostalCode".equals(it.name, true) }
                            ?.run {
                                row.put(this.value, data.postalCode)
                            }
                    params.find { "targetPhone".equals(it.name, true) }
                            ?.run {
                                row.put(this.value, data.phone)
                            }
                    command.postValue(UpdateValues(row))
                }
            } catch (ex: Throwable) {
                reportError(ex)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Computed once on first access, from detailsCommand as it is then. Commands containing
     * "anew/" are kept only if the module allows them, and all others are kept.
     */
    val actions: List<ContextAction> by lazy {
        detailsCommand.actions.filter {
            when {
                it.command?.contains("anew/") == true -> {
                    module.allow(it)
                }
                else -> true
            }
        }
    }
}
