package gr.dorbeno.sfa.screens.document.viewmodels

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.commands.appcommands.ListCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.screens.list.picking.PickingManager
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DocumentViewModel : BasePrintViewModel<DocumentRepository>() {

    private val params = ArrayList<PassedParamForCommand>()
    private var closeAfter = false
    private var row: CursorRow? = null
    private lateinit var repository: DocumentRepository

    fun saveDocumentResult(activity: AppCompatActivity, finalize: Boolean, localSave: Boolean) {
        viewModelScope.launch {
            setLoading(true)
            try {
                // Offline counts as forced offline, no connectivity, or a failed server ping; the
                // checks short-circuit, so the ping runs only when the first two pass.
                val realOffline = repo.forceOffline || !repo.hasInternet() || !repo.pingServer()
                // Validation and saving run only when it is not a finalizing online-capable save
                // that the server cannot reach; in that one case the user is asked to save locally
                // instead.
                if (!finalize || !manager.canSaveOnline() || localSave || !realOffline) {
                    if (manager.checkDocumentValidForSave(finalize, false)) {
                        // A direct online send is blocked while the order's customer is new, and
                        // the job returns before performSave, though the finally block still
                        // clears loading.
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

    fun maxDiscountErrorResult(local: Boolean) {
        (manager as? OrderManager)?.saveWithoutChecks(isDirect, local)
    }

    fun finishedCollection(activity: AppCompatActivity, requestCode: Int, resultCode: Int) {
        // Only a successful return from request code 1192 triggers a finalizing save.
        if (requestCode == 1192 && resultCode == Activity.RESULT_OK) {
            // The offline flag here skips the ping and only checks online capability, connectivity
            // and forced offline.
            manager.performSave(activity, isDirect, true, !manager.canSaveOnline() || !repo.hasInternet() || repo.forceOffline)
        }
    }

    fun saveCompleted() {
        // Finish is posted when either the stored flag or the manager asks to close after saving.
        if(closeAfter || manager.shouldCloseOnEnd) {
            command.postValue(DocumentScreenCommand.Finish)
        }
    }


    private var isDirect: Boolean = false
    lateinit var manager : DocumentManager
        private set

    fun executeCommand(action: ContextAction) {
        // Loading is set before the launch, so it is on before the coroutine is scheduled.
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
     * A null command throws, and callers passing through executeCommand report it through
     * reportError.
     */
    suspend fun executeForResult(exec: ContextAction, row: CursorRow, resultId: Int) {
        val action = resolveAction(exec)
        val cmd = withContext(dispatchers.IO) {
            executeForResultCmd(action)
        }
        cmd?.let {
            // A picking list command first creates a selection job so its ID can be handed to the
            // picking manager.
            if (it is ListCommand && it.startPicking) {
                manager.itemSelectionHandler.createSelectionJob()
                PickingManager.getInstance().startPicking(manager.itemSelectionHandler.job.getID())
            }
            // The context row is dropped when the action ignores it.
            val key = if (action.ignoreContextRow) null else row
            command.postValue(DocumentScreenCommand.ExecuteCommand(it, key, action.params, resultId, action.noHistory))
        } ?: throw Throwable(getString("Άγνωστη εντολή %s", action.command))
    }

    fun callCommercialPolicy() = (manager as? OrderManager)?.callCommercialPolicy()

    fun cancelCalculation() = (manager as? OrderManager)?.cancelCommercialPolicy()

    fun restoreCalculation() = (manager as? OrderManager)?.restoreOriginalOrder(true, true)
}
