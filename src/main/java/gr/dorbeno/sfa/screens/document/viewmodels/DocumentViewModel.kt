package gr.dorbeno.sfa.screens.document.viewmodels

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.model.QuickSearchResults
import gr.dorbeno.sfa.screens.document.model.QuickSearchState
import gr.dorbeno.sfa.screens.document.model.SaveDialogState
import gr.dorbeno.sfa.service.ServiceInteractions
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.isTrue
import gr.dorbeno.sfa.utils.log.LogCat
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DocumentViewModel(
    application: Application,
    repo: DocumentRepository,
    intent: Intent?,
    private val svc: ServiceInteractions,
    dispatchers: IDispatchers = AppDispatchers,
    runInit: Boolean = true
) : BasePrintViewModel<DocumentRepository>(application, repo, dispatchers, runInit) {

    val repository: DocumentRepository = repo
    val params = ArrayList<PassedParamForCommand>()
    lateinit var document: NewDocumentCommand
        private set
    lateinit var type: String
        private set
    var startingTab = 0
        private set
    private var closeAfter = false
    lateinit var manager: DocumentManager
        private set
    var row = CursorRow()
        private set
    private var isDirect: Boolean = false
    private val commandFromParams = mutableMapOf<String, String>()

    private val cancellationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Broadcasts without an intent are ignored.
            intent?.also {
                newCancellationMessage(intent)
            }
        }
    }

    init {
        LogCat.log { "VM $this" }
        // With runInit false the intent is not read and no receivers are registered; initialize
        // must then be called separately.
        if (runInit) {
            initialize(intent)
            updateReceivers()
        }
    }

    /**
     * These are declared after init, so they are still null while init runs and must not be used
     * from initialize.
     */
    val quickSearchState = MutableLiveData<QuickSearchState>()
    val quickSearchResults = MutableLiveData<QuickSearchResults>()
    private val _saveDialogState = MutableLiveData<SaveDialogState?>(null)
    val saveDialogState: LiveData<SaveDialogState?> = _saveDialogState

    internal fun initialize(intent: Intent?) {
        try {
            // Any failure in this block goes to reportError and leaves the remaining lateinit
            // fields unset, so later access to document, type or manager can throw.
            if (intent == null) {
                throw Exception(getString("Η οθόνη παραστατικών δεν αρχικοποιήθηκε σωστά"))
            }
            document = intent.getParcelableExtra("PARAM_DOCUMENT_COMMAND")
                ?: throw Exception(getString("Δεν δόθηκε εντολή εγγράφου"))

            type = document.type
                ?: throw Exception(getString("Δεν μπόρεσε να βρεθεί ο τύπος του παραστατικού"))

            if (intent.hasExtra("PARAM_PASSED_PARAMS")) {
                params.clear()
                params.addAll(intent.getParcelableArrayListExtra("PARAM_PASSED_PARAMS") ?: mutableListOf())
            }

            if (intent.hasExtra("PARAM_CONTEXT_ROW")) {
                row.clear()
                (intent.getSerializableExtra("PARAM_CONTEXT_ROW") as? HashMap<String, Any?>)?.let {
                    row.put(it)
                }
            }

            // load an empty row for a new document, or the stored one when no row was passed
            runBlocking {
                if (document.isNew) {
                    repo.getEmptyRowFor(type, params)?.also {
                        row = it
                    }
                }
                // Runs after the new-document branch, so a new document whose empty-row lookup
                // returned null keeps the row from PARAM_CONTEXT_ROW; an existing document loads
                // from the repository only when no context row was passed.
                if (!document.isNew && row.isEmpty()) {
                    repo.getRowFor(type, document.documentID, params)?.also {
                        row = it
                    }
                }
            }

            // extract params
            val startingTabParam = params.firstOrNull { it.name.equals("startingTab", true) }
            if (startingTabParam != null) {
                // A missing or non-numeric value falls back to the first tab.
                startingTab = startingTabParam.value?.toIntOrNull() ?: 0
                // Consumed control params are removed so the rest of the list reaches the
                // repository and commands without them; the repository calls above still saw them.
                params.remove(startingTabParam)
            }

            val closeOnSaveParam = params.firstOrNull { it.name.equals("closeOnSave", true) }
            if (closeOnSaveParam != null) {
                closeAfter = isTrue(closeOnSaveParam.value)
                params.remove(closeOnSaveParam)
            }

            // commands passed as params
            val documentCommands = params.filter { it.name?.startsWith("${COMMAND_PREFIX}_", true) == true }
            // Keys are the param name with the "DocumentCommand_" prefix removed
            // case-insensitively, e.g. "documentcommand_Save" becomes "Save"; a later param with
            // the same suffix overwrites the earlier value.
            commandFromParams.clear()
            for (documentComm in documentCommands) {
                commandFromParams[documentComm.name.replace("${COMMAND_PREFIX}_", "", true)] =
                    documentComm.value
                params.remove(documentComm)
            }
            runBlocking {
                isDirect = repo.isDirect()
            }

        } catch (e: Exception) {
            reportError(e)
        }

    }

    fun executeDefaultItemPickAction() {
        val actionName = repo.getDefaultPickItemsMethod()
        val allActions = document.actions
        val allSubActions = mutableListOf<ContextAction>()
        allActions.forEach {
            allSubActions.addAll(it.subActions)
        }
        // Sub-actions come first in the union, so a sub-action whose name matches wins over a
        // top-level action with the same name; matching ignores case and only the first hit runs.
        allSubActions.union(allActions).find { it.actionName.equals(actionName, true) }?.also {
            // The PDF catalogue needs its own opening path instead of the generic command
            // executor.
            if (it.command == "OPEN_PDF_CATALOGUE") {
                openPdfCatalogue(it)
            } else {
                executeCommand(it)
            }
        }
    }

    private fun prepareSendEmail(
        fileUri: Uri,
        emailAction: ContextAction,
        receiver: String,
        subj: String
    ) {
        viewModelScope.launch {
            prepareSendEmailBody(this@DocumentViewModel, emailAction, receiver, subj, fileUri)
        }
    }

    companion object {
        const val ID = "DocId"
        const val TAG = "DocumentViewModel"
        const val FINANCIAL_DATA_ACTION = "FINANCIAL_DATA"
        const val COMMAND_PREFIX = "DocumentCommand"
        const val COLLECTION_JOB_ID = 1192

    }
}
