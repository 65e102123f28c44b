/*
 * Backs the document screen by reading the document command, the context row and the passed
 * parameters from the launching Intent, loading the row through the repository, and then handing
 * most document work to the DocumentManager that setupManager creates. Screen actions arrive as
 * ContextActions. resolveAction resolves them against the manager's gathered data, and they end in
 * repository calls or in DocumentScreenCommands posted to the inherited command LiveData, which
 * the screen carries out. Most long jobs run in viewModelScope: setLoading(true) is called before
 * the work, setLoading(false) in finally, and errors go to reportError or to a warning. The same
 * pattern serves quick item search, PDF signing, official PDF download, related document upload,
 * saving and sending, POS payments and document cancellation. Cancellation broadcasts arrive
 * through a receiver that is registered at construction and unregistered in onCleared.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.pos.model.POSResponse
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.commands.appcommands.ListCommand
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.RelatedDocument
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.documents.DocumentManagerFactory
import gr.dorbeno.sfa.documents.collection.CollectionManager
import gr.dorbeno.sfa.documents.data.FinDocumentLine
import gr.dorbeno.sfa.documents.merch.MerchandisingManager
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.documents.order.RowDataWithQty
import gr.dorbeno.sfa.documents.order.save.OrderSaveDialog
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.screens.document.model.OpenDocumentsResult
import gr.dorbeno.sfa.screens.document.model.QuickSearchResults
import gr.dorbeno.sfa.screens.document.model.QuickSearchState
import gr.dorbeno.sfa.screens.document.model.SaveDialogState
import gr.dorbeno.sfa.screens.list.picking.PickingManager
import gr.dorbeno.sfa.service.ServiceInteractions
import gr.dorbeno.sfa.service.ServiceType
import gr.dorbeno.sfa.service.documents.cancel.DocumentCancellationState
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.utils.IconUtils
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.isTrue
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.nullWhenBlank
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.BooleanUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every constructor argument except intent and svc goes straight to BasePrintViewModel. When
 * runInit is false, neither initialize nor the receiver registration runs, so reading document or
 * type before some caller runs initialize throws UninitializedPropertyAccessException.
 */
class DocumentViewModel(
    application: Application,
    repo: DocumentRepository,
    intent: Intent?,
    private val svc: ServiceInteractions,
    dispatchers: IDispatchers = AppDispatchers,
    runInit: Boolean = true
) : BasePrintViewModel<DocumentRepository>(application, repo, dispatchers, runInit) {

    /**
     * Exposes the repository given to the constructor as a public property.
     */
    val repository: DocumentRepository = repo
    /**
     * Holds the parameters from PARAM_PASSED_PARAMS. The repository row lookups in initialize
     * receive the complete list. Afterwards startingTab, closeOnSave and every DocumentCommand_
     * entry are removed, and only the remainder reaches the manager in setupManager.
     */
    val params = ArrayList<PassedParamForCommand>()
    /**
     * Assigned only by initialize, from the PARAM_DOCUMENT_COMMAND extra. Its actions list is what
     * every action lookup in this class searches.
     */
    lateinit var document: NewDocumentCommand
        private set
    /**
     * Taken from document.type. A null type aborts initialize before any row is loaded or any
     * parameter is stripped.
     */
    lateinit var type: String
        private set
    /**
     * Comes from the startingTab parameter; a missing parameter or a non-numeric value leaves it
     * at 0.
     */
    var startingTab = 0
        private set
    /**
     * Set from the closeOnSave parameter. saveCompleted posts Finish when either this flag or the
     * manager's shouldCloseOnEnd is true.
     */
    private var closeAfter = false
    /**
     * Assigned only by setupManager, so any member reached before that call finds it unassigned.
     * Nearly every action reads gathered data or the document id from it.
     */
    lateinit var manager: DocumentManager
        private set
    /**
     * The context row: either the one passed as PARAM_CONTEXT_ROW, or the repository's empty or
     * stored row. setupManager adds DocId to it before giving it to the manager, and a successful
     * cancellation sets its Status to 2.
     */
    var row = CursorRow()
        private set
    /**
     * Read once from the repository at the end of initialize. Its value is passed to performSave
     * and saveWithoutChecks, and together with the new-customer check it blocks direct online
     * saves.
     */
    private var isDirect: Boolean = false
    /**
     * Maps each DocumentCommand_ parameter, with the prefix removed, to its value. Because it is a
     * map, two parameters with the same stripped name keep only the last value.
     */
    private val commandFromParams = mutableMapOf<String, String>()

    /**
     * Receives DocumentCancellation updates while registered through svc. A null intent is
     * ignored; any other intent is passed on to newCancellationMessage.
     */
    private val cancellationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.also {
                newCancellationMessage(intent)
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order. The quick search and
     * save dialog LiveData fields declared below are therefore still unassigned while initialize
     * and updateReceivers run here.
     */
    init {
        LogCat.log { "VM $this" }
        if (runInit) {
            initialize(intent)
            updateReceivers()
        }
    }

    /**
     * Drives the quick search bar: its visibility, current filter column, title, icon and owning
     * action name. updateSearchState shows it and cancelQuickSearch hides it.
     */
    val quickSearchState = MutableLiveData<QuickSearchState>()
    /**
     * Holds multi-row quick search results for the screen to list. It is set to null at the start
     * of every search, on each column change and on cancel.
     */
    val quickSearchResults = MutableLiveData<QuickSearchResults>()
    /**
     * Private and mutable so that only updateSaveDialog changes it; null means no save dialog item
     * is shown.
     */
    private val _saveDialogState = MutableLiveData<SaveDialogState?>(null)
    val saveDialogState: LiveData<SaveDialogState?> = _saveDialogState

    /**
     * The steps run in a fixed order. The row is loaded before parameters are stripped, so the
     * repository lookups still see startingTab, closeOnSave and the command entries. Any failure
     * is reported and skips every later step, leaving those fields at their defaults.
     */
    internal fun initialize(intent: Intent?) {
        try {
            // A null Intent means the screen was started without any extras, so nothing can be
            // read.
            if (intent == null) {
                throw Exception(getString("Η οθόνη παραστατικών δεν αρχικοποιήθηκε σωστά"))
            }
            document = intent.getParcelableExtra("PARAM_DOCUMENT_COMMAND")
                ?: throw Exception(getString("Δεν δόθηκε εντολή εγγράφου"))

            type = document.type
                ?: throw Exception(getString("Δεν μπόρεσε να βρεθεί ο τύπος του παραστατικού"))

            // The previous list is cleared only when the extra is present; without the extra, the
            // existing params are kept.
            if (intent.hasExtra("PARAM_PASSED_PARAMS")) {
                params.clear()
                params.addAll(intent.getParcelableArrayListExtra("PARAM_PASSED_PARAMS") ?: mutableListOf())
            }

            // The row is cleared whenever the extra exists, but it is refilled only when the value
            // is a HashMap; any other serialized type leaves it empty.
            if (intent.hasExtra("PARAM_CONTEXT_ROW")) {
                row.clear()
                (intent.getSerializableExtra("PARAM_CONTEXT_ROW") as? HashMap<String, Any?>)?.let {
                    row.put(it)
                }
            }

            // load an empty row for a new document, or the stored one when no row was passed
            runBlocking {
                // For a new document, the repository's empty row replaces any passed row. When the
                // repository returns null, the passed row stays.
                if (document.isNew) {
                    repo.getEmptyRowFor(type, params)?.also {
                        row = it
                    }
                }
                // An existing document is read from storage only when no context row was passed,
                // so a passed row always takes precedence over the stored one.
                if (!document.isNew && row.isEmpty()) {
                    repo.getRowFor(type, document.documentID, params)?.also {
                        row = it
                    }
                }
            }

            // extract params
            val startingTabParam = params.firstOrNull { it.name.equals("startingTab", true) }
            // Example: startingTab=2 gives tab 2 and startingTab=abc gives 0. In both cases the
            // parameter is removed, so the manager never sees it.
            if (startingTabParam != null) {
                startingTab = startingTabParam.value?.toIntOrNull() ?: 0
                params.remove(startingTabParam)
            }

            val closeOnSaveParam = params.firstOrNull { it.name.equals("closeOnSave", true) }
            if (closeOnSaveParam != null) {
                // isTrue decides the flag, and the parameter is removed whatever its value.
                closeAfter = closeOnSaveParam.value.isTrue()
                params.remove(closeOnSaveParam)
            }

            // commands passed as params
            val documentCommands = params.filter { it.name?.startsWith("${COMMAND_PREFIX}_", true) == true }
            // Example: a parameter named documentcommand_Save with value X becomes the entry Save
            // -> X, because both the prefix check and the removal ignore case. Each matched
            // parameter is taken out of params.
            commandFromParams.clear()
            for (documentComm in documentCommands) {
                commandFromParams[documentComm.name.replace("${COMMAND_PREFIX}_", "", true)] =
                    documentComm.value
                params.remove(documentComm)
            }
            // runBlocking holds the calling thread until the repository answers.
            runBlocking {
                isDirect = repo.isDirect()
            }

        } catch (e: Exception) {
            // Errors are reported instead of thrown, so construction still completes even when
            // document or type could not be set.
            reportError(e)
        }

    }

    /**
     * Looks up the repository's default pick method by action name, ignoring case, among the
     * top-level actions and their direct sub-actions. Only one level is searched here, unlike
     * findAction. OPEN_PDF_CATALOGUE opens the catalogue, any other command is executed, and no
     * match does nothing.
     */
    fun executeDefaultItemPickAction() {
        val actionName = repo.defaultPickItemsMethod
        val allActions = document.actions
        val allSubActions = mutableListOf<ContextAction>()
        allActions.forEach {
            allSubActions.addAll(it.subActions)
        }
        // union keeps the sub-actions first and drops duplicates, so a sub-action sharing the name
        // wins over a top-level one.
        allSubActions.union(allActions).find { it.actionName.equals(actionName, true) }?.also {
            if (it.command == "OPEN_PDF_CATALOGUE") {
                openPdfCatalogue(it)
            } else {
                executeCommand(it)
            }
        }
    }

    /**
     * Starts PrepareSendEmail in viewModelScope with the signed file's Uri, the email action, and
     * the receiver and subject values read from the sign action's parameters.
     */
    private fun prepareSendEmail(
        fileUri: Uri,
        emailAction: ContextAction,
        receiver: String,
        subj: String
    ) {
        viewModelScope.launch {
            PrepareSendEmail(this@DocumentViewModel, emailAction, receiver, subj, fileUri).run()
        }
    }

    private fun getFirstValueFromParam(action: ContextAction, receiverId: String?): String {
        return action.getParamValue(receiverId!!) ?: ""
    }

    /**
     * Called once the sign type is known. It collects the top-level actions plus every direct
     * sub-action, so that doSignPdf can find the PDF-producing action by name or command.
     */
    fun signPdf(action: ContextAction, official: Boolean) {
        viewModelScope.launch {
            val listActions =
                document.actions.toList().flatMap { action -> action.subActions }
                    .union(document.actions).toList()
            doSignPdf(action, listActions, official)
        }
    }

    /**
     * Handles a signed PDF in two independent steps: an optional upload to related documents, and
     * an optional email sent 1.5 seconds later. The upload needs the RelDocsCommand action among
     * the top-level actions and both the entity and entity-id parameters present after resolving.
     * alreadyUploaded skips the upload.
     */
    fun manageSignedPDF(
        filePath: String,
        sendEmail: Boolean,
        action: ContextAction,
        isOfficial: Boolean,
        alreadyUploaded: Boolean
    ) {
        // A blank path stops everything with a toast, before any upload or email.
        if (filePath.isBlank()) {
            showToast("Η διαδρομή του αρχείου pdf είναι κενή")
            return
        }
        val file = File(filePath)

        // RelDocsCommand may name either a command or an action name. Only top-level actions are
        // searched for it.
        val relatedDocsCommand = action.getParamValue("RelDocsCommand")
        val relatedDocsAction =
            document.actions.firstOrNull { c -> c.command == relatedDocsCommand || c.actionName == relatedDocsCommand }

        // The Uri comes from the app's file provider authority, which is the package name followed
        // by .provider. The same Uri serves both the upload and the email.
        val uri = repo.fileToUri(app.applicationContext, "${app.packageName}.provider", file)
        if (relatedDocsAction != null) {
            // runBlocking waits on the calling thread for the suspend resolver, so the resolved
            // parameters are ready before they are read.
            val relatedDocsActionResolved = runBlocking { resolveAction(relatedDocsAction) }
            // These two sign parameters hold the names of the resolved parameters that carry the
            // entity id and the entity type; the values are looked up by those names.
            val localSendToCommand = action.getParamValue("RelDocsEntityIdParam")
            val entityType = action.getParamValue("RelDocsEntityParam")

            val entity = relatedDocsActionResolved.params
                ?.firstOrNull { param -> param.name == entityType }
                ?.value

            val entityId = relatedDocsActionResolved.params
                ?.firstOrNull { param -> param.name == localSendToCommand }
                ?.value

            // Splitting on slashes leaves the bare file name as the last part.
            val fileName = filePath.split("/")

            if (entity != null && entityId != null) {
                if (!alreadyUploaded) {
                    val description =
                        if (isOfficial) "Signed official report" else "Signed local report"
                    // The entity id may itself be a binding, which is resolved against the
                    // manager's current data. When resolving gives null, the raw value is sent.
                    val sendToPK = DataBindingResolver.resolve(
                        entityId,
                        RowColumnBrowser(manager.gatherData())
                    ) ?: entityId
                    // The upload name gets the current milliseconds inserted before the extension,
                    // so repeated uploads never share a name; for example, report.pdf becomes
                    // report<millis>.pdf.
                    uploadRelatedDocument(
                        entity,
                        sendToPK,
                        fileName.last().replace(".pdf", "${System.currentTimeMillis()}.pdf"),
                        description,
                        uri,
                        file
                    )
                } else if (!sendEmail) {
                    // The file was uploaded before and no email is wanted, so the user is told why
                    // nothing is sent.
                    showToast(getString("Το υπογεγραμμένο pdf δεν θα σταλεί στα related documents καθώς έχει σταλεί στο παρελθόν"))
                }
            }
        }

        if (sendEmail) {
            // This list puts sub-actions before top-level actions, so a sub-action matching the
            // command is found first.
            val listActions =
                document.actions.flatMap { action -> action.subActions } + document.actions
            if (isOfficial) {
                // BooleanUtils.toBoolean accepts true, yes, on, y and t in any case, and returns
                // false for null, so a missing flag skips the email.
                if (BooleanUtils.toBoolean(action.getParamValue("hasOfficialEmail"))) {
                    val hasOfficialEmailCommand = action.getParamValue("OfficialEmailCommand")!!

                    val hasOfficialEmailAction = listActions
                        .firstOrNull { c -> c.command == hasOfficialEmailCommand || c.actionName == hasOfficialEmailCommand }

                    val officialReceiver = action.getParamValue("OfficialEmailReceiverParam")!!
                    val officialSubject = action.getParamValue("OfficialEmailSubjectParam")!!

                    // The no-argument Handler binds to the current thread's looper, and the email
                    // step runs there 1.5 seconds later.
                    Handler().postDelayed({
                        prepareSendEmail(uri, hasOfficialEmailAction!!, officialReceiver, officialSubject)
                    }, 1500)

                }
            } else {
                // The local branch mirrors the official one but reads the Local-prefixed parameter
                // names.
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

    private fun failed(
        officialSyncActionContainer: Char,
        code: Char
    ) {
        showToast("Fail to resolve file")
    }

    /**
     * Chooses the sign flow from the action's hasOfficialPDF and hasLocalPDF flags. If both are
     * set, the screen asks which type to sign. If exactly one is set, doSignPdf runs for that
     * type. If neither is set, a warning toast is shown.
     */
    fun openSelectDocumentSignDialog(curAction: ContextAction) {
        setLoading(true)
        viewModelScope.launch {
            try {
            val hasOfficialPDF = curAction.getParamValue("hasOfficialPDF").isTrue()
            val hasLocalPDF = curAction.getParamValue("hasLocalPDF").isTrue()
            val listActions =
                document.actions.toList().flatMap { action -> action.subActions }
                    .union(document.actions).toList()

            if (hasOfficialPDF && hasLocalPDF) {
                command.postValue(DocumentScreenCommand.SelectDocumentSignType(curAction))
            } else if (hasOfficialPDF) {
                doSignPdf(curAction, listActions, true)
            } else if (hasLocalPDF) {
                doSignPdf(curAction, listActions, false)
            } else {
                showToast(getString("Δεν υπάρχουν διαθέσιμοι τύποι φόρμας προς υπογραφή"))
            }
            } catch (t: Throwable) {
                reportError(t)
            } finally {
            setLoading(false)
            }
        }

    }

    // Produces the local or official PDF and asks the screen to show the sign dialog for it.
    private suspend fun doSignPdf(action: ContextAction, actions: List<ContextAction>?, isOfficial: Boolean) {
        // signPosition is passed unchanged to the sign dialog as leftOrRight.
        val pos = action.getParamValue("signPosition")
        val pdfCommand = if (isOfficial) "OfficialPDFCommand" else "LocalPDFCommand"
        val pdfSign = if (isOfficial) "OfficialPDFSignName" else "LocalPDFSignName"
        // Builds the sign image name. With useGenDocActivityID true and a sign name set, the
        // document id is prefixed: id D1 and name sig.png give D1sig.png. A missing name falls
        // back to sign.png in every branch.
        val movableSign = if (action.getParamValue("useGenDocActivityID") != null) {
            if (BooleanUtils.toBoolean(action.getParamValue("useGenDocActivityID"))) {
                if (action.getParamValue(pdfSign) != null) "${manager.documentId}${action.getParamValue(pdfSign)}" else "sign.png"
            } else {
                action.getParamValue(pdfSign) ?: "sign.png"
            }
        } else {
            action.getParamValue(pdfSign) ?: "sign.png"
        }
        LogCat.log { "Sign path = $movableSign" }
        // OfficialPDFCommand or LocalPDFCommand names the action that produces the PDF. That
        // action is matched against both action name and command in the supplied list.
        val commandParamValue = action.getParamValue(pdfCommand)
        if (commandParamValue == null) {
            showToast(getString("Δεν ήταν δυνατή η εύρεση ενέργειας %s", pdfCommand))
            return
        }
        val pdfAction = actions?.firstOrNull { act -> (act.actionName == commandParamValue || act.command == commandParamValue) }
        if (pdfAction == null) {
            showToast(getString("Δεν ήταν δυνατή η εύρεση ενέργειας %s", commandParamValue))
            return
        }

        // Resolving also evaluates the action's exception expression, and a non-blank message is
        // thrown to the caller.
        val resolved = resolveAction(pdfAction)

        // Local PDFs come from the base output, after parameters with null values are removed.
        // Official PDFs are downloaded online, and a failed download yields null rather than an
        // exception.
        val outputFile = if (!isOfficial) {
            resolved.params.removeAll { it.value == null }
            super.output(resolved, manager.documentId)
        } else {
            doDownloadPdfBody(resolved, false).getOrNull()
        }

        // Offsets come from o-sign-move-h and o-sign-move-v for official PDFs and from
        // l-sign-move-h and l-sign-move-v for local ones. A missing parameter gives 0; a present
        // but non-numeric value makes toInt throw.
        val movePdfH = if (isOfficial && action.getParamValue("o-sign-move-h") != null) {
            action.getParamValue("o-sign-move-h")?.toInt() ?: 0
        } else if (!isOfficial && action.getParamValue("l-sign-move-h") != null) {
            action.getParamValue("l-sign-move-h")?.toInt() ?: 0
        } else {
            0
        }

        val movePdfV = if (isOfficial && action.getParamValue("o-sign-move-v") != null) {
            action.getParamValue("o-sign-move-v")?.toInt() ?: 0
        } else if (!isOfficial && action.getParamValue("l-sign-move-v") != null) {
            action.getParamValue("l-sign-move-v")?.toInt() ?: 0
        } else {
            0
        }

        // The dialog receives the horizontal offset under MOVE and the vertical offset under UP.
        val moveMap = mutableMapOf<String, Int>()
        moveMap["MOVE"] = movePdfH
        moveMap["UP"] = movePdfV

        // Only a produced file opens the sign dialog; a null file ends with a toast.
        if (outputFile != null) {
            val filePath = outputFile.absolutePath
            val pathLabel = if (isOfficial) "Path@@ Official PDF = " else "Path@@ Local PDF = "
            LogCat.log { "$pathLabel$filePath" }
            this.command.postValue(DocumentScreenCommand.ShowPdfSignDialog(action = action,
                    pdfPath = filePath,
                    leftOrRight = pos,
                    official = isOfficial,
                    signPath = movableSign,
                    offset = moveMap))
        } else {
            showToast("Δεν κατέστη δυνατό να ληφθεί το αρχείο pdf")
        }
    }

    /**
     * Creates a fresh selection job before posting, and passes its id together with the resolved
     * parameters as a name-to-value map. If two parameters share a name, the later value wins.
     */
    fun openPdfCatalogue(action: ContextAction) {
        setLoading(true)
        viewModelScope.launch {
            try {
                val resAction = resolveAction(action)
                manager.itemSelectionHandler.createSelectionJob()
                val pdfCatalogueCommand = DocumentScreenCommand.OpenPdfCatalogue(manager.itemSelectionHandler.job.id, resAction.params.associate { Pair(it.name, it.value) })
                command.postValue(pdfCatalogueCommand)
            } catch (t: Throwable) {
                reportError(t)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Runs the statement with no bind arguments on the main dispatcher. getOrThrow turns a failed
     * result into an exception, which is then reported.
     */
    fun execQuery(query: String) {
        viewModelScope.launch(dispatchers.main) {
            setLoading(true)
            try {
                repo.execute(query, emptyArray()).getOrThrow
            } catch (ex: Throwable) {
                reportError(ex)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * The screen must call this after initialize. It writes DocId into the row, lets the factory
     * build the manager for the document's type, and then hands over the remaining parameters and
     * the prefixed commands before onCreationFinished. If the factory returns null, the type is
     * reported as invalid and manager stays unassigned.
     */
    fun setupManager(activity: DocumentScreen) {
        try {
            row.put("DocId", document.documentID)

            manager = DocumentManagerFactory.createDocumentManager(activity,
                    document,
                    row,
                    this,
                    translator) ?: throw Exception(this.getString("Ο τύπος εγγράφου '%s' δεν είναι έγκυρος", type))

            manager.setCommandParams(params)
            manager.setCommands(commandFromParams)
            manager.onCreationFinished()
        } catch (ex: Exception) {
            reportError(ex)
        }
    }

    /**
     * Finds the FINANCIAL_DATA action anywhere in the action tree and loads financial data for its
     * main entity, using the context row merged with the given data. The six figures are posted to
     * the dialog, and each missing value is shown as 0.0.
     */
    fun showFinancialData(data: CursorRow) {
        viewModelScope.launch(dispatchers.main) {
            setLoading(true)
            try {
                val action = findAction(document.actions, "FINANCIAL_DATA")
                        ?: throw Exception(getString("\u0394\u03b5\u03bd \u03ae\u03c4\u03b1\u03bd \u03b4\u03c5\u03bd\u03b1\u03c4\u03ae \u03b7 \u03b5\u03cd\u03c1\u03b5\u03c3\u03b7 \u03b5\u03bd\u03ad\u03c1\u03b3\u03b5\u03b9\u03b1\u03c2 %s", "FINANCIAL_DATA"))
                val result = repo.loadFinancialData(action.mainEntity(), row.mergeWith(data))
                if (result.hasError) {
                    throw result.error
                }
                val financialData = result.value

                command.postValue(DocumentScreenCommand.ShowFinancialDataDialog(
                        financialData.debit ?: 0.0,
                        financialData.credit ?: 0.0,
                        financialData.balance ?: 0.0,
                        financialData.turnover ?: 0.0,
                        financialData.unSetRecBill ?: 0.0,
                        financialData.unSetRecBillThird ?: 0.0)
                )
            } catch (t: Throwable) {
                reportError(t)
            } finally {
                setLoading(false)
            }
        }
    }

    // Searches the actions and, recursively, their sub-actions for a case-insensitive command match.
    internal fun findAction(actions: List<ContextAction>, name: String): ContextAction? {
        // The search is depth-first: each action is checked before its children, and the first
        // match in list order is returned.
        actions.forEach { contextAction ->
            if (contextAction.command.equals(name, true)) {
                return contextAction
            } else if (!contextAction.subActions.isNullOrEmpty()) {
                val resolved = findAction(contextAction.subActions, name)
                if (resolved != null) {
                    return resolved
                }
            }
        }
        return null
    }

    /**
     * Opens the search bar on the action's first filter column.
     */
    fun showQuickSearch(action: ContextAction) {
        updateSearchState(action, 0)
    }

    /**
     * Quick search for an item matching [data] through the given action.
     * A single match is added directly; several matches are posted to the quick search results.
     */
    fun quickSearchFor(actionName: String?, column: String?, data: String?, allowMoreThanOne: Boolean = true) {
        // The search runs on the default dispatcher, and loading is cleared in finally for every
        // outcome. Blank data does nothing beyond clearing earlier results.
        setLoading(true)
        viewModelScope.launch(dispatchers.default) {
            try {
                quickSearchResults.postValue(null)
                if (!data.isNullOrBlank()) {
                    // Find action
                    val searchAction = document.actions
                        .find { it.actionName.equals(actionName, true) }
                        ?: throw Throwable(getString("Δεν μπόρεσε να εντοπιστεί η ενέργεια %s", actionName.toString()))

                    // Find column name
                    val validColumns = searchAction.getParamValue("filterColumn")
                        ?.split("|")

                    // With a null column, the first entry matches and index 0 is used; otherwise
                    // the column is found ignoring case. Example: filterColumn Code|Barcode with
                    // column barcode gives index 1, which also selects the second operator.
                    val columnIndex: Int? = validColumns?.indexOfFirst { column == null || it.equals(column, true) }
                    if (columnIndex == null || columnIndex < 0) throw Throwable(getString("Δεν μπόρεσε να εντοπιστεί η στήλη %s στην ενέργεια", column.toString()))
                    val entity = searchAction.mainEntity() ?: throw Throwable(getString("Δεν φορτώθηκε έγκυρη οντότητα"))

                    // Find field name to filter for
                    val searchField: String = searchAction.getParamValue("filterColumn")
                        ?.split("|")
                        ?.getOrNull(columnIndex!!)
                        ?: throw Throwable(getString("Δεν μπόρεσε να εντοπιστεί η στήλη φίλτρου με δείκτη %s", columnIndex.toString()))

                    // Find operation to use
                    val operation: String = searchAction.getParamValue("operator")
                        ?.split("|")
                        ?.getOrNull(columnIndex!!)
                        ?: throw Throwable(getString("Δεν μπόρεσε να εντοπιστεί ο τελεστής με δείκτη %s", columnIndex.toString()))

                    // When present, sorting is appended verbatim as the ORDER BY clause.
                    val sorting = searchAction.getParamValue("sorting")

                    // Build query
                    val params: Map<String, String?> = manager.gatherData().data.mapValues { it.value?.toString() }
                    // Each placeholder in the entity query is replaced by its binding, resolved
                    // against the manager's data with null values dropped. A binding that cannot
                    // be resolved becomes an empty string.
                    var query = entity.queryInfo.query.toString()
                    entity.queryParams.forEach { queryParam ->
                        query = query.replace(
                            queryParam.value,
                            repo.resolve(
                                binding = queryParam.value,
                                data = params.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()).getOrNull() ?: ""
                        )
                    }
                    // Quotes are doubled so the searched text stays inside the SQL literal
                    val escapedData = data.replace("'", "''")
                    // The SQL is the base query followed by AND, the field and the operator. like
                    // gives field like '%text%'. contains gives field like '|%text%|'. Any other
                    // operator is placed between the field and the quoted text, so = gives
                    // field='text'.
                    val sql = StringBuilder(query).also {

                        if (!searchField.isBlank()) {
                            // TODO if it's a string, then we have to use UPPER because column name is also in UPPER
                            // TODO if results can be many then we have to bring multiple layout
                            // TODO extract ifs
                            it.append(" AND ")
                                .append(searchField)

                            when (operation.trim().lowercase(Locale.ENGLISH)) {
                                "like" -> it.append(" like '%$escapedData%'")
                                "contains" -> it.append(" like '|%${escapedData}%|'")
                                else -> it.append(operation).append("'").append(escapedData).append("'")
                            }
                        }

                        if (!sorting.isNullOrBlank()) {
                            it.append("\n ORDER BY ")
                                .append(sorting)
                        }
                        // At most 200 rows are loaded for one search.
                        it.append("\n LIMIT 200")
                    }.toString()


                    val queryResult = repo
                        .loadRawQuery(
                            sql)
                        .getOrThrow("Error while loading data for $data")

                    // No rows is reported as a message rather than returned as an empty list.
                    if (queryResult.isEmpty()) throw MessageThrowable("Δεν βρέθηκαν εγγραφές")

                    // When the caller allows only one result, several rows are an error, even if a
                    // result layout is configured.
                    if (!allowMoreThanOne && queryResult.size > 1) {
                        throw MessageThrowable("Βρέθηκαν πάνω από μια εγγραφές για την συγκεκριμένη αναζήτηση")
                    }

                    // Empty results have already thrown, so size <= 1 here means exactly one row,
                    // and that row is added at once.
                    if (queryResult.size <= 1) {
                        addNewSearchedItem(queryResult.first(), data)
                    } else {
                        // Several rows require a resultLayout parameter. The rows, with null
                        // values dropped, are posted together with that layout and the searched
                        // text, so the user can pick one.
                        val layoutName = searchAction.getParamValue("resultLayout")
                            ?: throw MessageThrowable("Πάνω από ένα αποτελέσματα βρέθηκαν για τη συγκεκριμένη αναζήτηση")
                        val layout = repo
                                .loadLayoutDefinition(layoutName)
                                .getOrThrow

                        quickSearchResults.postValue(QuickSearchResults(queryResult.map { row -> row.mapNotNull { (k, v) -> v?.let { k to it } }.toMap() }, layout, data))
                    }
                }
            }
            catch (e: Throwable) {
                reportError(e)
            }
            finally {
                setLoading(false)
            }
        }
    }

    /**
     * Adds the row the user picked from several quick search results. Both the row and the
     * searched text must be present, or nothing happens.
     */
    fun itemSelected(row: CursorRow?, barcodeSearched: String?) {
        if (row != null && barcodeSearched != null) {
            viewModelScope.launch(dispatchers.default) {
                addNewSearchedItem(row.data, barcodeSearched)
            }
        }
    }

    /**
     * With no text typed, the bar is hidden and reset. With text present, the screen is only asked
     * to clear the text, so the bar stays open. Results are cleared in both cases.
     */
    fun cancelQuickSearch(currentSearch: String?) {
        if (currentSearch.isNullOrBlank()) {
            quickSearchState.postValue(
                    QuickSearchState(
                            visible = false,
                            column = "",
                            title = null,
                            icon = -1,
                            actionName = ""
                    )
            )
        } else {
            command.postValue(
                    DocumentScreenCommand.ClearQuickSearch
            )
        }
        quickSearchResults.postValue(null)
    }

    /**
     * Only actions with more than one filter column cycle. With three columns the index goes 0 to
     * 1, 1 to 2, and 2 back to 0. An unknown current column gives index -1 and therefore moves to
     * 0.
     */
    fun toggleSearch(name: String?, currentColumn: String?) {
        if (currentColumn == null) {
            return
        }
        document.actions.find {
            it.actionName.equals(name, ignoreCase = true)
        }?.let { action ->
            action.getParamValue("filterColumn")?.split("|")?.let {
                if (it.size > 1) {
                    val index = it.indexOfFirst { column ->
                        column.equals(currentColumn, ignoreCase = true)
                    }
                    // Move to the next filter column, wrapping around to the first
                    updateSearchState(
                            action,
                            if (index != it.size - 1) {
                                index + 1
                            } else {
                                0
                            }
                    )
                }
            }
        }
    }

    // filterColumn, title and icon hold pipe-separated values, one per search column
    private fun updateSearchState(action: ContextAction, index: Int) {
        try {
            // Column and title must both exist at the index, or the search bar is not shown and an
            // error is reported. An icon name that IconUtils cannot map gives -1.
            val column = action.getParamValue("filterColumn")?.split("|")?.getOrNull(index)
                    ?: throw Throwable(getString("Δεν έχει οριστεί filterColumn για την ταχεία αναζήτηση"))
            val title = action.getParamValue("title")?.split("|")?.getOrNull(index)
                    ?: throw Throwable(getString("Δεν έχει οριστεί τίτλος για την ταχεία αναζήτηση"))
            val icon = action.getParamValue("icon")?.split("|")?.getOrNull(index).orEmpty()
                    .let {
                        IconUtils.getIconIdFromName(it)
                    }
                    ?: -1
            quickSearchState.postValue(
                    QuickSearchState(
                            visible = true,
                            column = column,
                            title = title,
                            icon = icon,
                            actionName = action.actionName
                    )
            )
            quickSearchResults.postValue(null)
        } catch (error: Throwable) {
            reportError(error)
        }
    }

    suspend fun addNewSearchedItem(searchedItem: Map<String, Any?>, searchedCode: String?) {
        // entryKind is compared as text against the listed codes. Example: kind 3 with balance 2.5
        // passes, while kind 3 with a missing or zero balance shows the warning and adds nothing.
        val entryKind = searchedItem.opt("entryKind")?.toString().orEmpty()
        // The balance check applies only to entry kinds in this list; an item with zero or
        // negative balance is then rejected with a warning.
        if (entryKind in "3,4,5,9,20,21,25".split(",")) {
            val balance = searchedItem.opt("balance")?.toString()?.toFloatOrNull() ?: 0.0f
            if (balance <= 0.0f) {
                showWarning("Το υπόλοιπο του είδους είναι: $balance")
                return
            }
        }
        // Copies the found row into a new CursorRow. It adds the searched code as SearchedBarcode
        // and a proposed quantity of 1.0 or 0.0 according to the repository setting. The row is
        // then passed with quantity one to the manager on the main dispatcher, and managers other
        // than order or merchandising ignore it.
        val hash = CursorRow()
        searchedItem.forEach { (key, value) ->
            hash.put(key, value)
        }

        hash.put(
                "SearchedBarcode", searchedCode
        )
        hash.put(
                "QuantityUnit1",
                if (repo.proposedQuantity) 1.0 else 0.0
        )
        val items = arrayListOf(RowDataWithQty(hash, BigDecimal.ONE))
        withContext(dispatchers.main) {
            (manager as? OrderManager)?.processSelectionData(items, true)
            (manager as? MerchandisingManager)?.processSelectionData(items)
        }
    }

    /**
     * Returns null both for a blank id and for a failed fetch, and the list otherwise.
     */
    suspend fun getRelatedDocumentsList(id: String): List<RelatedDocument>? {
        if (id.isBlank()) {
            return null
        }
        val result = repo.fetchRelatedDocumentsAsList(id)

        return if (result.hasError) {
            null
        } else {
            result.value
        }
    }

    /**
     * Resolves the id binding against the manager's data and checks that the server fetch
     * succeeds. It then opens the related documents list view with relatedId and entity. A null
     * argument does nothing; thrown exceptions are only printed, while a failed fetch result is
     * reported.
     */
    fun getRelatedDocuments(id: String?, entity: String?) {
        viewModelScope.launch {
            try {
                setLoading(true)
                if (id != null && entity != null) {
                    val results = manager.gatherData().data.mapValues { it.value?.toString() }
                    val relatedId = repo.resolve(
                            id,
                            results
                    ).getOrNull().orEmpty()
                    val result = repo.fetchRelatedDocuments(relatedId)
                    if (!result.hasError) {
                        command.postValue(
                                ScreenCommand.StartCommand(
                                        "anew/customers/related_documents_list.vwd",
                                        arrayListOf(
                                                PassedParamForCommand("relatedId", relatedId),
                                                PassedParamForCommand("entity", entity)
                                        )
                                )
                        )
                    } else {
                        reportError(result.error)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                setLoading(false)
            }
        }
    }

    // region Uploading Related Documents

    private fun uploadRelatedDocument(entityName: String, entityId: String, newName: String,
                                      description: String, uri: Uri, file: File) {
        // Sends the file and renames it according to the outcome. Success removes the us_ prefix,
        // and failure or an exception adds it. A blank entity id is replaced by the document id.
        setLoading(true)
        viewModelScope.launch {
            try {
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

    /**
     * Example: /dir/us_report.pdf becomes /dir/report.pdf. Whether to rename is decided by
     * searching the whole path for us_.
     */
    private fun renameUnsentPDF(file: File) {

        if (file.absolutePath.contains("us_")) {
            val parts = file.absolutePath.split("/")

            val oldFileName = parts[parts.size - 1]
            val newFileName = oldFileName.replace("us_", "").trim()

            val newPath = file.absolutePath.replace(oldFileName, newFileName)

            val newFile = File(newPath)
            file.renameTo(newFile)
        }
    }

    /**
     * Example: /dir/report.pdf becomes /dir/us_report.pdf. A path that already contains us_ is
     * left unchanged.
     */
    private fun processUnsentPDF(file: File) {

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

    internal suspend fun doDownloadPdfBody(action: ContextAction, offline: Boolean): Result<File> {
        // Reads the download parameters from the action. entryId falls back to the document id
        // when it is blank, and origin is required and must be numeric. The email and draft flags
        // and an optional cancelledId are also read. Every failure, including one from the
        // repository, comes back as a failed Result instead of being thrown.
        return try {
            val entryId = action.get("entryId")?.value?.nullWhenBlank()
                ?: manager.documentId.nullWhenBlank()
                ?: throw Throwable(getString("Δεν έχει οριστεί Entry Id για την εντολή λήψης pdf"))

            val origin = action.get("origin")?.value?.toIntOrNull()
                ?: throw Throwable(getString("Δεν έχει οριστεί η παράμετρος Origin για την εντολή λήψης pdf"))

            val doNotAskToSendEmail = action.get("email")?.value.isTrue()
            val draft = action.get("draft")?.value.isTrue()
            val cancelledId = action.get("cancelledId")?.value

            val result = repo.downloadPdf(
                entryId,
                origin,
                draft,
                doNotAskToSendEmail,
                cancelledId,
                offline)

            Result.success(result.getOrThrow)

        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    /**
     * Runs the official document flow with loading shown, and reports any thrown error.
     */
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

    /**
     * Without internet the method stops with a warning before resolving the action. The outcome
     * then depends on whether the download failed with an Internal Server Error and on the
     * action's check value. check 2 asks the user, check 1 retries offline, and any other value
     * throws the cleaned message. Without a server error, a failure is thrown and a success acts
     * on the file.
     */
    internal suspend fun doOfficialDocAction(action: ContextAction) {
        // Test Internet Connection
        val hasInternet = repo.hasInternet()
        if (!hasInternet) {
            showWarning("Αδυναμία σύνδεσης με τον Server")
            return
        }

        val localAction = resolveAction(action)

        // check defaults to 3 when it is missing or not numeric, and 3 throws a server error.
        val onError = localAction.get("check")?.value?.toIntOrNull() ?: 3

        val result = doDownloadPdfBody(localAction, offline = false)
        val failureFromServer = result.hasError && result.errorMessage.contains("Internal Server Error", ignoreCase = true)

        // Example: "Error 500: - Internal Server Error - No provider" becomes "No provider" once
        // both markers are removed and leading and trailing dashes and spaces are trimmed.
        val errorMsg = if (failureFromServer) {
            result.errorMessage.replace("Error 500:", "", ignoreCase = true)
                               .replace("Internal Server Error", "", ignoreCase = true)
                               .trim('-', ' ')

        } else {
            ""
        }

        if (failureFromServer && onError == 2) {
            command.postValue(DocumentScreenCommand.NoProviderQuestion(errorMsg, localAction))
        } else if (!failureFromServer || onError != 1) {

            if (failureFromServer)
                throw Throwable(errorMsg)

            else if (result.hasError)
                throw result.error

            else {
                (manager as? OrderManager)?.run {
                    // Only an order manager marks the document printed, and it does so before the
                    // file is printed, sent or previewed.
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

    /**
     * Completes the delivery according to the document's "InvoiceRegStatus":
     * 1 completes it as a delivery, 2 as a registration, any other value does nothing.
     */
    fun completeDelivery() {
        setLoading(true)
        viewModelScope.launch {
            try {
                // A missing or non-numeric status ends the job without a message; finally still
                // clears loading.
                val status = manager.getRowValue("InvoiceRegStatus")?.toString()?.toIntOrNull() ?: return@launch
                val statusName = when (status) {
                    1 -> {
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
                // Reached only after a completeDelivery call succeeds for status 1 or 2, naming
                // the chosen kind in the warning.
                showWarning("Η Κατάσταση διακίνησης άλλαξε επιτυχώς σε '%s'.", false, statusName)
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }

    }

    /**
     * Downloads in offline mode and then runs the action's print, send or preview step. A null
     * action stops with a warning before loading starts.
     */
    fun confirmPdfDownload(action: ContextAction?) {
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
     * The action parameter chooses the step. print prints the file. send and preview both open it
     * through the file provider, send passing true and preview false as OpenPdf's second argument.
     * Any other value, or none, does nothing. receiver and subject default to empty text.
     */
    suspend fun officialPdfAction(file: File, action: ContextAction) {
        val kind = action["action"]?.value
        val receiver = action["receiver"]?.value ?: ""
        val subject = action["subject"]?.value ?: ""
        when (kind) {
            "print" -> printPdf(file)
            "send" -> {
                this.command.postValue(DocumentScreenCommand.OpenPdf(repo.fileToUri(app.applicationContext, app.packageName + ".provider", file), true, receiver, subject))
            }
            "preview" -> {
                this.command.postValue(DocumentScreenCommand.OpenPdf(repo.fileToUri(app.applicationContext, app.packageName + ".provider", file), false, receiver, subject))
            }
        }
    }

    /**
     * Wraps the loaded data as a single Insert job for FinDocuments. With direct receipts on, it
     * sends the job online and waits for its job result; otherwise it hands the job to the
     * repository's sendEntity. On success the record is marked SUBMITTED in storage and on the
     * manager, action visibility is refreshed and saveFinished runs.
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
                    // The request shape is {Jobs: [{EntityID, EntityName: FinDocuments, Action:
                    // Insert, SourceData}]}.
                    val req = JSONObject()
                    val jobs = JSONArray()
                    val job = JSONObject()
                    job.put("EntityID", docId)
                    job.put("EntityName", "FinDocuments")
                    job.put("Action", "Insert")
                    job.put("SourceData", result.value)
                    jobs.put(job)
                    req.put("Jobs", jobs)

                    // An online send that succeeds without a job id counts as a failure. A failed
                    // send passes its own result on unchanged.
                    var result = if (directSend) {
                        val sendResult = repo.sendEntityOnline("FinDocuments", docId, true, req)
                        val ticket = sendResult.getOrNull()
                        val jobId = ticket?.jobID
                        if (!sendResult.hasError) {
                            if (jobId == null) {
                                Result.failure(getString("Δεν μπόρεσε να ληφθεί ο κωδικός εργασίας"))
                            } else {
                                // Poll for the job result of the online submission
                                repo.waitForResultFor(jobId, 5000L, 1000L, 0L)
                            }
                        } else {
                            sendResult
                        }
                    } else {
                        repo.sendEntity("FinDocuments", req, true, true)
                    }

                    // Failures are logged and shown, and the document status stays as it was.
                    if (result.hasError) {
                        repo.logError(result.error)
                        showMessage(result.errorMessage)
                        return@launch
                    }

                    repo.updateFinDocumentStatus(docId, RecordStatus.SUBMITTED)
                    manager.recordStatus = RecordStatus.SUBMITTED
                    command.postValue(
                        DocumentScreenCommand.UpdateActionVisibility(
                            RecordStatus.SUBMITTED,
                            manager.gatherData()
                        )
                    )
                    showToast(getString("Στάλθηκε επιτυχώς"))
                    // saveFinished receives direct equal to the receipts setting and the
                    // repository's collection go-to-main flag.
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

    /**
     * First evaluates the action's exception expression against the current data, and any non-null
     * result stops the save. A document that is not closeable, or that is closeable without
     * confirmation, goes straight to saveDocumentResult with finalize equal to closeable.
     * Otherwise the screen asks through AskCompleteDocument.
     */
    fun saveDocument(activity: AppCompatActivity, action: ContextAction) {
        viewModelScope.launch {
            try {
                val error = action.exception?.evaluate(manager.gatherData())
                if (error != null) {
                    throw Throwable(error)
                }

                val closeInfo = manager.documentCloseInfo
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

    fun saveDocumentResult(activity: AppCompatActivity, finalize: Boolean, localSave: Boolean) {
        viewModelScope.launch {
            setLoading(true)
            try {
                // realOffline is true when offline mode is forced, there is no internet, or the
                // server does not answer a ping. Later checks are skipped once an earlier one
                // decides.
                val realOffline = repo.forceOffline || !repo.hasInternet() || !repo.pingServer()
                // The save proceeds in every case except a finalizing, non-local save that the
                // manager could do online while the server is unreachable; that case asks whether
                // to save locally instead.
                if (!finalize || !manager.canSaveOnline() || localSave || !realOffline) {
                    if (manager.checkDocumentValidForSave(finalize, false)) {
                        // A direct online save of an order whose customer is new is refused with a
                        // warning; saving locally is still allowed.
                        if (!localSave && !realOffline && isDirect) {
                            (manager as? OrderManager)?.takeIf { it.isCustomerNew } ?.apply {
                                showWarning("Ο πελάτης του παραστατικού δεν έχει αποσταλεί στο back office. Μέχρι να αποσταλεί έχει απενεργοποιηθεί η δυνατότητα αποστολής του παραστατικού στο back office. Μπορείτε να το αποθηκεύσετε στη συσκευή και να συνεχίσετε μετά την αποστολή του πελάτη")
                                return@launch
                            }
                        }
                        manager.performSave(activity, isDirect, finalize, realOffline)
                    }
                } else {
                    command.postValue(DocumentScreenCommand.AskSaveLocal)
                }
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Saves the order again, skipping the manager's checks, with the stored direct flag and the
     * given local choice.
     */
    fun maxDiscountErrorResult(local: Boolean) {
        (manager as? OrderManager)?.saveWithoutChecks(isDirect, local)
    }

    fun finishedCollection(activity: AppCompatActivity, requestCode: Int, resultCode: Int) {
        // Only a successful return from request code COLLECTION_JOB_ID triggers a finalizing save.
        if (requestCode == COLLECTION_JOB_ID && resultCode == Activity.RESULT_OK) {
            // The save counts as offline when the manager cannot save online, there is no
            // internet, or offline mode is forced. Unlike saveDocumentResult, no server ping is
            // made here.
            manager.performSave(activity, isDirect, true, !manager.canSaveOnline() || !repo.hasInternet() || repo.forceOffline)
        }
    }

    fun saveCompleted() {
        if(closeAfter || manager.shouldCloseOnEnd) {
            command.postValue(DocumentScreenCommand.Finish)
        }
    }

    /**
     * Runs the action with the manager's current data as context and -1 as the result id.
     */
    fun executeCommand(action: ContextAction) {
        setLoading(true)
        viewModelScope.launch(dispatchers.default) {
            try {
                val currentRow = manager.gatherData()
                executeForResult(action, currentRow, -1)
            } catch(e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Resolves the action and builds its command on the IO dispatcher. For a ListCommand that
     * starts picking, it creates a selection job and starts picking with its id before the screen
     * receives the command. The context row is left out when the action ignores it, and an action
     * that yields no command throws.
     */
    suspend fun executeForResult(exec: ContextAction, row: CursorRow, resultId: Int) {
        val action = resolveAction(exec)
        val cmd = withContext(dispatchers.IO) {
            ExecuteForResultCommand(action)()
        }
        cmd?.let {
            if (it is ListCommand && it.startPicking) {
                manager.itemSelectionHandler.createSelectionJob()
                PickingManager.getInstance().startPicking(manager.itemSelectionHandler.job.getID())
            }
            val key = if (action.ignoreContextRow) null else row
            command.postValue(DocumentScreenCommand.ExecuteCommand(it, key, action.params, resultId, action.noHistory))
        } ?: throw Throwable(getString("Άγνωστη εντολή %s", action.command))
    }

    fun callCommercialPolicy() = (manager as? OrderManager)?.callCommercialPolicy()

    fun cancelCalculation() = (manager as? OrderManager)?.cancelCommercialPolicy()

    fun restoreCalculation() = (manager as? OrderManager)?.restoreOriginalOrder(true, true)

    /**
     * Gathers the manager's data on the default dispatcher and lets the base class resolve the
     * action. It then evaluates the exception expression: a non-blank message is thrown, while
     * null or blank lets the action pass.
     */
    suspend fun resolveAction(orgAction: ContextAction): ContextAction {
        val row = withContext(dispatchers.default) {
            manager.gatherData()
        }
        val action = super.resolveAction(orgAction, row)
        action.exception?.evaluate(row)?.let {
            if (it.isNotBlank()) {
                throw Throwable(it)
            }
        }
        return action
    }

    /**
     * Posting null clears the dialog state. The caller stays suspended for 200 ms after each post.
     */
    suspend fun updateSaveDialog(type: OrderSaveDialog.OrderSaveDialogItemType?) {
        if (type == null) {
            _saveDialogState.postValue(null)
        } else {
            _saveDialogState.postValue(SaveDialogState(type))
        }
        delay(200L)
    }
    
    fun saveCancelled() {
        (manager as? OrderManager)?.cancelSave()

    }

    suspend fun saveFinished(hasError: Boolean, direct: Boolean, goToMain: Boolean) {

        // A failed save never navigates. A non-direct save follows goToMain; a direct save
        // navigates only through the print branch below.
        var toMainRequired = !hasError && goToMain && !direct

        try {
            LogCat.log { "hasError: $hasError" }

            val directSaveSucceeded = !hasError && direct

            // After a successful direct save, the print type of the document's numbering decides
            // the next step. 1 prints the official document at once, 2 asks first, and any other
            // or missing value prints nothing and follows goToMain.
            if (directSaveSucceeded) {
                val row = withContext(Dispatchers.Default) {
                    manager.gatherData(false)
                }

                val docNumberingId = row.getString("DocumentNumberingId")
                LogCat.log { "docNumberingId: $docNumberingId" }

                // Searches sub-actions and then top-level actions for printOfficialDocument,
                // ignoring case.
                val officialDoc = document.actions.flatMap { it.subActions }.union(document.actions).find { docAction ->
                    docAction.actionName.equals("printOfficialDocument", true)
                }

                LogCat.log { "officialDoc: $officialDoc" }

                // Without a numbering id or that action there is nothing to print, and finally
                // then does not navigate.
                if (docNumberingId.isNullOrBlank() || officialDoc == null) {
                    return
                }

                val sql = "select PrintType from Numberings where NumberingId = '$docNumberingId'"
                // A null or non-numeric PrintType is treated as 3, so nothing is printed.
                val numberingType = repo.loadScalar(sql).getOrThrow as String?

                val printType = numberingType?.toIntOrNull() ?: 3

                LogCat.log { "type: $printType" }

                when (printType) {
                    1 -> {
                        doOfficialDocAction(officialDoc)
                    }

                    2 -> {
                        command.postValue(DocumentScreenCommand.AskPrintOfficial(officialDoc))
                    }

                    // no official print needed: navigate only if the caller asked to
                    else -> {
                        toMainRequired = goToMain
                    }
                }
            }
        } catch (t: Throwable) {
            // A print failure is reported and the user is warned to print by hand. Navigation
            // still depends on toMainRequired, which the print branches leave false.
            reportError(t, true)
            showWarning("Υπήρξε πρόβλημα κατά την έναρξη της εκτύπωσης, παρακαλώ εκτυπώστε με το χέρι")

        } finally {
            if (toMainRequired) {
                command.postValue(DocumentScreenCommand.GoToMainScreen)
            }
        }
    }
    
    /**
     * Runs the official document flow with loading shown, the same path saveFinished takes for
     * print type 1.
     */
    fun confirmPrint(action: ContextAction) {
        setLoading(true)
      
        viewModelScope.launch {
            try {                
                doOfficialDocAction(action)
            } catch (t: Throwable) {
                reportError(t)
            } finally {
                setLoading(false)
            }
        }
    }


    fun print(action: ContextAction) {
        viewModelScope.launch {
            try {
                val resolved = resolveAction(action)

                // Print-mode parameters are dropped before the action's own "action" (print,
                // preview or send; print when it gives none) is added back, so the output sees
                // exactly one action and no preset print mode.
                val given = resolved["action"]
                // The names are matched exactly against the lower-case entries in
                // printParamFilter.
                resolved.params.removeAll { it.name in printParamFilter }
                resolved.params.add(given ?: PassedParamForCommand("action", "print"))
                
                output(resolved, manager.documentId)
            } catch (t: Throwable) {
                reportError(t)
            }
        }
    }

    /**
     * Passes the resolved action to the base output unchanged, so any print-mode parameters stay
     * in place.
     */
    fun localDocAction(action: ContextAction) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val resolvedAction = resolveAction(action)
                output(resolvedAction, manager.documentId)
            } catch (t: Throwable) {
                reportError(t)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Amounts are sent to the POS in cents, after rounding half up to two decimals on the exact
     * value of the double. Example: TotalValue 19.9 gives 1990. A missing _net_value uses the
     * total and a missing _vat_value uses 0.
     */
    fun addPayment(row: CursorRow?) {
        try {
            setLoading(true)
            val value = row?.getString("TotalValue")?.toDoubleOrNull()
            // A zero, negative, missing or non-numeric total is rejected with a warning rather
            // than reported as an error.
            if (value == null || value <= 0) {
                throw MessageThrowable("Το ποσό είσπραξης δεν μπορεί να είναι μικρότερο ή ίσο του μηδέν")
            }
            val taxValue = row.getString("_vat_value")?.toDoubleOrNull() ?: 0.0
            val netValue = row.getString("_net_value")?.toDoubleOrNull() ?: value
            val docLineId = row.getString("FinDocumentLineId")
                ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο κωδικός της είσπραξης")

            val actualValue = (BigDecimal(netValue).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()
            val vatActualValue = (BigDecimal(taxValue).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()
            val paymentActualValue = (BigDecimal(value).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()

            // The document is stored with saveTemp before the POS payment is requested.
            manager.saveTemp()

            command.postValue(
                DocumentScreenCommand.StartPOSPayment(
                    documentId = manager.getDocumentId(),
                    lineId = docLineId,
                    netAmount = actualValue,
                    vatAmount = vatActualValue,
                    totalAmount = paymentActualValue,
                )
            )
        } catch (mge: MessageThrowable) {
            showWarning(mge.message)
        } catch (throwable: Throwable) {
            reportError(throwable)
        } finally {
            setLoading(false)
        }
    }

    /**
     * Needs the line id, numeric POSProvider and WebProvider values, and the VoidId of the
     * transaction to cancel; WebProvider 1 marks a web transaction. Only the total is sent, in
     * cents. Unlike addPayment, this does not touch the loading flag.
     */
    fun voidPayment(row: CursorRow?) = try {
        val value = row?.getString("TotalValue")?.toDoubleOrNull()
        if (value == null || value <= 0) {
            throw MessageThrowable("Το ποσό δεν μπορεί να είναι μικρότερο ή ίσο του μηδέν")
        }

        val docLineId = row.getString("FinDocumentLineId")
            ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο κωδικός της είσπραξης")
        val posType = row.getString("POSProvider")?.toIntOrNull() ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο τύπος POS της συναλλαγής")
        val posTrxType = row.getString("WebProvider")?.toIntOrNull() ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο τρόπος επικοινωνίας με το POS της συναλλαγής")
        val trxId = row.getString("VoidId") ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο κωδικός συναλλαγής προς ακύρωση")

        val paymentActualValue = (BigDecimal(value).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()

        manager.saveTemp()

        command.postValue(
            DocumentScreenCommand.StartPOSVoid(
                documentId = manager.getDocumentId(),
                voidId = trxId,
                amount = paymentActualValue,
                provider = posType,
                isWeb = posTrxType == 1,
                lineId = docLineId
            )
        )
    } catch (mge: MessageThrowable) {
        showWarning(mge.message)
    } catch (throwable: Throwable) {
        reportError(throwable)
    }

    /**
     * Net and VAT values are required here rather than defaulted as in addPayment. The RefundId of
     * the original payment must also be present before anything is saved or posted.
     */
    fun refundPayment(row: CursorRow?) = try {
        val value = row?.getString("TotalValue")?.toDoubleOrNull()
        if (value == null || value <= 0) {
            throw MessageThrowable("Το ποσό είσπραξης δεν μπορεί να είναι μικρότερο ή ίσο του μηδέν")
        }
        val taxValue = row.getString("_vat_value")?.toDoubleOrNull()
            ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί το ποσό ΦΠΑ που αντιστοιχεί στην είσπραξη")
        val netValue = row.getString("_net_value")?.toDoubleOrNull()
            ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί η καθαρή αξία που αντιστοιχεί στην είσπραξη")
        val docLineId = row.getString("FinDocumentLineId")
            ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο κωδικός της είσπραξης")
        val posType = row.getString("POSProvider")?.toIntOrNull()
            ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο τύπος POS της συναλλαγής")
        val posTrxType = row.getString("WebProvider")?.toIntOrNull()
            ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο τρόπος επικοινωνίας με το POS της συναλλαγής")
        // All three amounts are converted to cents the same way, by rounding half up to two
        // decimals and multiplying by 100.
        val netActualValue = (BigDecimal(netValue).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()
        val vatActualValue = (BigDecimal(taxValue).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()
        val paymentActualValue = (BigDecimal(value).setScale(2, RoundingMode.HALF_UP) * BigDecimal(100)).toInt()

        val refundId = row.getString("RefundId") ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί ο κωδικός της αρχικής είσπραξης")

        manager.saveTemp()

        command.postValue(
            DocumentScreenCommand.StartPOSRefund(
                documentId = manager.getDocumentId(),
                refundId = refundId,
                lineId = docLineId,
                netAmount = netActualValue,
                vatAmount = vatActualValue,
                totalAmount = paymentActualValue,
                provider = posType,
                isWeb = posTrxType == 1
            )
        )
    } catch (mge: MessageThrowable) {
        showWarning(mge.message)
    } catch (throwable: Throwable) {
        reportError(throwable)
    }

    // Handles POS results, cancellation of documents and
    // opening, collecting and updating open or fast documents.
    fun posResult(code: Int, result: Intent?) {
        // Results other than RESULT_OK are ignored, and so are results without extras.
        if (code != Activity.RESULT_OK) return
        result?.extras?.also {
            viewModelScope.launch {
                setLoading(true)
                try {
                    // A record status above 1 blocks the update with a warning.
                    if (manager.recordStatus.value > 1) {
                        throw Throwable(getString("Δεν μπορείτε να προχωρήσετε γιατί το παραστατικό έχει ήδη ολοκληρωθεί"))
                    }
                    val posResult: POSResponse =
                        it.getParcelable("pos_result")
                            ?: throw Throwable(getString("Δεν μπόρεσε να ληφθεί η απάντηση της διαδικασίας"))
                    // The transaction is matched to its line through the payload's
                    // document_line_id, and only a collection manager applies it.
                    val rowID = posResult.payload?.getString("document_line_id")
                        ?: throw Throwable(getString("Δεν μπόρεσε να βρεθεί ο κωδικός της γραμμής του παραστατικού"))
                    (manager as? CollectionManager)
                        ?.updateWithTransaction(rowID, posResult)
                } catch (e: Throwable) {
                    showWarning(e.message)
                } finally {
                    setLoading(false)
                }

            }
        }
    }

    /**
     * true registers the cancellation receiver with the service for DocumentCancellation, and
     * false unregisters it; init and onCleared form the pair.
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

    /**
     * Runs cancelDocumentJob in viewModelScope.
     */
    fun cancelDocument() {
        viewModelScope.launch {
            cancelDocumentJob()
        }
    }

    /**
     * A blank reason stops with a warning. Otherwise the cancellation service starts with the
     * document id and the reason.
     */
    fun cancelDocument(reason: String?) {
        if (reason.isNullOrBlank()) {
            return showWarning("Υπήρξε πρόβλημα κατά την καταχώρηση του λόγου ακύρωσης")
        }
        svc.start(ServiceType.DocumentCancellation, this.manager.documentId, reason)
    }

    /**
     * Turns a broadcast into a cancellation state. Success hides the progress, sets the row's
     * Status to 2, refreshes the document state and warns. Failure or no connection hides the
     * progress and warns. Any other state shows its description and progress, and a message that
     * cannot be interpreted is ignored.
     */
    private fun newCancellationMessage(intent: Intent?) {
        (svc.interpretMessage<DocumentCancellationState>(
            ServiceType.DocumentCancellation,
            intent ?: return
        )).also { state ->
            LogCat.log { "$state" }
            if (state != null) {
                val msg = getString(state.description)
                when (state) {
                    is DocumentCancellationState.Finished.Successfully -> {
                        command.postValue(
                            DocumentScreenCommand.ShowCancellationProgress(
                                "",
                                null
                            )
                        )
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
                        command.postValue(DocumentScreenCommand.ShowCancellationProgress(state.description, state.progress))
                    }
                }
            }
        }
    }

    /**
     * When siteOnly is not given, the repository's current filter value is used. Managers other
     * than collection ignore the call.
     */
    fun showOpenDocuments(type: FinDocumentLine.EType?, siteOnly: Boolean? = null) {
        (this.manager as? CollectionManager)?.showOpenDocuments(
            type,
            siteOnly ?: this.repo.currentFilterValue
        )
    }

    /**
     * Only a collection manager accepts the chosen open documents. Loading is shown and the work
     * runs in CollectOpenDocumentResultCoroutine.
     */
    fun collectOpenDocumentResult(
        type: FinDocumentLine.EType?,
        decimals: Int,
        connected: Boolean,
        results: List<OpenDocumentsResult>
    ) {
        (this.manager as? CollectionManager)?.run {
            setLoading(true)
            viewModelScope.launch { CollectOpenDocumentResultCoroutine(this@DocumentViewModel, type, results, this@run, decimals, connected)() }
        }
    }

    /**
     * Only a collection manager adds the documents, through addAllDocsJob with the given site
     * filter, decimals and type.
     */
    fun addAllDocs(type: FinDocumentLine.EType, decimals: Int, siteOnly: Boolean) {
        (this.manager as? CollectionManager)?.run {
            setLoading(true)
            viewModelScope.launch { addAllDocsJob(this@run, siteOnly, decimals, type) }
        }
    }

    /**
     * Allowed only for fast documents of an order manager. Any other document gets a warning and
     * no loading is shown.
     */
    fun setFastComPolicy(row: CursorRow?) {
        if ((this.manager as? OrderManager)?.isFastDocument() == true) {
            setLoading(true)
            viewModelScope.launch {
                SetFastComPolicy(this@DocumentViewModel, row).run()
            }
        } else showWarning("Η διαδικασία μπορεί να εκτελεστεί μόνο σε fast documents")
    }

    /**
     * A null line id is ignored, as is any manager that is not an order manager.
     */
    fun updateFastPolicy(lineId: String?, drulID: String?, dscnID: String?) {
        if (lineId == null) return
        (this.manager as? OrderManager)?.updateFastPolicy(lineId, drulID, dscnID)
    }

    /**
     * Unregisters the cancellation receiver that init registered, after the base cleanup.
     */
    override fun onCleared() {
        super.onCleared()
        updateReceivers(false)
    }

    companion object {
        /**
         * The same key setupManager writes into the row before creating the manager.
         */
        const val ID = "DocId"
        const val TAG = "DocumentViewModel"
        const val FINANCIAL_DATA_ACTION = "FINANCIAL_DATA"
        /**
         * initialize strips this prefix, followed by an underscore, from parameter names and
         * ignores case while doing so.
         */
        const val COMMAND_PREFIX = "DocumentCommand"
        /**
         * The only request code for which finishedCollection starts a finalizing save.
         */
        const val COLLECTION_JOB_ID = 1192

        /**
         * The parameter names print removes before adding back exactly one action parameter.
         */
        private val printParamFilter = setOf(
            "action", "usepreset",

            "printpdf",
            "printtxt",
            "printtxtline",
            "printxps",
            "printtemplate",

            "printpdfpdf",
            "printpdfemail",
            "printpdfsms",
            "printpdfemailaccountant",

            "printxpspdf",

            "printtxtpdf",
            "printtxtprint",
            "printtxtr",
            "printtxtemail",
            "printtxtftp",

            "printtxtlineprint",
            "printtxtlineemail",
            "printtxtlineftp"
        )

    }
}
