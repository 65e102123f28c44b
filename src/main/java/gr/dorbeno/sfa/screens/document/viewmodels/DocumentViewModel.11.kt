package gr.dorbeno.sfa.screens.document.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.documents.order.save.OrderSaveDialog
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.screens.document.model.SaveDialogState
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.log.LogCat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DocumentViewModel : BasePrintViewModel<DocumentRepository>() {
    companion object {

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
    
    private lateinit var document: NewDocumentCommand
    private lateinit var manager: DocumentManager
    private var row: CursorRow? = null
    
    private val params = ArrayList<PassedParamForCommand>()
    
    override suspend fun resolveAction(orgAction: ContextAction): ContextAction {
        val row = withContext(dispatchers.default) {
            manager.gatherData()
        }
        val action = super.resolveAction(orgAction, row)
        // A non-blank evaluated exception text aborts the action, and its text becomes the error
        // message.
        action.exception?.evaluate(row)?.let {
            if (it.isNotBlank()) {
                throw Throwable(it)
            }
        }
        return action
    }
    
    private val _saveDialogState = MutableLiveData<SaveDialogState>()
    val saveDialogState: LiveData<SaveDialogState> = _saveDialogState
    
    suspend fun updateSaveDialog(type: OrderSaveDialog.OrderSaveDialogItemType?) {
        if (type == null) {
            _saveDialogState.postValue(null)
        } else {
            _saveDialogState.postValue(SaveDialogState(type))
        }
        // The pause gives observers time to receive the posted state before the caller goes on,
        // since postValue delivers later on the main thread.
        delay(200L)
    }
    
    fun saveCancelled() {
        (manager as? OrderManager)?.cancelSave()

    }

    suspend fun saveFinished(hasError: Boolean, direct: Boolean, goToMain: Boolean) {

        // Navigation is decided up front so the finally block still runs it when the direct print
        // path returns early or throws; a direct save starts out not navigating, and only the
        // no-print branch turns it back on.
        var toMainRequired = !hasError && goToMain && !direct

        try {
            LogCat.log { "hasError: $hasError" }

            val gothere = !hasError && direct

            if (gothere) {
                val row = withContext(Dispatchers.Default) {
                    manager.gatherData(false)
                }

                val docNumberingId = row.getString("DocumentNumberingId")
                LogCat.log { "docNumberingId: $docNumberingId" }

                // Sub-actions are searched as well as top-level actions, so a nested
                // official-print action is found; the first match wins.
                val officialDoc = document.actions.flatMap { it.subActions }.union(document.actions).find { docAction ->
                    docAction.actionName.equals("printOfficialDocument", true)
                }

                LogCat.log { "officialDoc: $officialDoc" }

                // Without a numbering id or an official print action there is nothing to print,
                // and the finally block still applies the navigation chosen above.
                if (docNumberingId.isNullOrBlank() || officialDoc == null) {
                    return
                }

                val sql = "select PrintType from Numberings where NumberingId = '$docNumberingId'"
                val numberingType = repo.loadScalar(sql).getOrThrow as String?

                val printType = numberingType?.toIntOrNull() ?: 3

                LogCat.log { "type: $printType" }

                // 1 prints at once, 2 asks the user first, and any other value prints nothing.
                when (printType) {
                    1 -> {
                        doOfficialDocAction(officialDoc)
                    }

                    2 -> {
                        command.postValue(DocumentScreenCommand.AskPrintOfficial(officialDoc))
                    }

                    // no official print needed: navigate only if the caller asked to
                    else -> {
                        // Restores navigation for direct saves, because no print step follows that
                        // would own the screen change.
                        toMainRequired = goToMain
                    }
                }
            }
        } catch (t: Throwable) {
            reportError(t, true)
            // A failed print start is reported as a warning instead of failing the save, so the
            // user can print by hand.
            showWarning("Υπήρξε πρόβλημα κατά την έναρξη της εκτύπωσης, παρακαλώ εκτυπώστε με το χέρι")

        } finally {
            if (toMainRequired) {
                command.postValue(DocumentScreenCommand.GoToMainScreen)
            }
        }
    }
    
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

                // Print-mode parameters are dropped before the plain "action=print" is added, so
                // the output sees exactly one action and no preset print mode.
                resolved.params.removeAll { it.name in printParamFilter }
                resolved.params.add(PassedParamForCommand("action", "print"))
                
                output(resolved, manager.documentId)
            } catch (t: Throwable) {
                reportError(t)
            }
        }
    }

}
