/*
 * Runs the full order save in the background and gives that save flow its UI helpers: a progress
 * dialog, document status updates and messages. fullSave starts OrderPostHandlerFullSaveClosure on
 * the view model's scope with the IO dispatcher. The helpers switch to the main dispatcher for UI
 * work. saveDialog is shared state: showProgressDialog sets it, and updateSaveDialog reads it.
 */
package gr.dorbeno.sfa.documents.order.save

import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewModelScope

import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.screens.base.VMBaseActivity
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine

/**
 * Full save handler. It updates the manager with the post result
 * and handles all the UI related operations.
 */
class OrderPostHandler(context: Context,
                       manager: OrderManager,
                       vm: DocumentViewModel,
                       finalize: Boolean) : OrderSaveHandler(manager, vm, finalize) {
    /**
     * Returns at once. The save runs in the view model's scope, so it is cancelled when that scope
     * is cleared.
     */
    override fun fullSave(local: Boolean, ignoreChecks: Boolean) {
        vm.viewModelScope.launch(Dispatchers.IO, block = OrderPostHandlerFullSaveClosure(this, local))
    }


    //region Constants & Properties
    internal var saveDialog: OrderSaveDialog? = null
    val context: Context
    /**
     * Taken once from the view model when the handler is built.
     */
    internal val repo: DocumentRepository = vm.repository
    /**
     * The safe cast leaves this null when the context is not a VMBaseActivity, instead of
     * throwing.
     */
    internal val activity = context as? VMBaseActivity<*>
    //endregion

    init {
        this.context = context
    }

    //region Support Methods
    internal suspend fun updateSaveDialog(type: OrderSaveDialog.OrderSaveDialogItemType) {
        // The safe call drops any update made before showProgressDialog has set a dialog.
        withContext(Dispatchers.Main) { saveDialog?.setCurrentType(type) }
    }

    internal suspend fun showProgressDialog(activity: AppCompatActivity) {
        // The continuation goes to the dialog's ready listener, so the caller stays suspended
        // until that listener resumes it.
        return suspendCoroutine {
            val newDialog = OrderSaveDialog.newInstance(true).apply {
                dialogReadyListener = OrderPostHandlerShowProgressDialogClosure2x1(it)
            }
            // Stored before showing so that updateSaveDialog calls can reach this dialog.
            saveDialog = newDialog

            newDialog.show(activity.supportFragmentManager, "OrderSaveDialog")
        }
    }

    /**
     * The status is written to the repository first, then copied into the manager, and only then
     * is the main-thread step run.
     */
    internal suspend fun updateDocumentStatus(documentId: String, jobId: Int, status: RecordStatus) {
        repo.updateDocStatus(documentId, status, jobId = jobId)
        manager.recordStatus = status
        manager.setJobId(jobId)

        withContext(Dispatchers.Main, OrderPostHandlerUpdateDocumentStatusClosure2(this))
    }

    /**
     * With the default false the text goes to showWarning, and with true it goes to showMessage.
     */
    internal suspend fun showMessage(message: String, showOnDialog: Boolean = false) {
        withContext(Dispatchers.Main) {
            if (showOnDialog)
                vm.showMessage(message)
            else
                vm.showWarning(message)
        }
    }
    //endregion

}
