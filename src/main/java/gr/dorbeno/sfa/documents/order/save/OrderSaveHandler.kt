package gr.dorbeno.sfa.documents.order.save

import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.documents.order.OrderChecker
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.documents.utils.OrderDataSet
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Saves an order document. The manager keeps one handler, and each [save] hands the work to a
 * handler for the requested [SaveType]: Offline writes the document on the device only, Direct
 * posts it to the server and waits for the result, Submit applies the commercial policy and queues
 * the document for upload. Subclasses do the work in [fullSave].
 */
open class OrderSaveHandler @JvmOverloads constructor(
        val manager: OrderManager,
        val vm: DocumentViewModel,
        val finalize: Boolean = false
) {

    enum class SaveType {
        Direct, Offline, Submit
    }

    /**
     * Raised by [cancel]; a running save checks it between its steps.
     */
    internal val cancelled = AtomicBoolean(false)

    /**
     * The handler of the save in progress, so [cancel] reaches it.
     */
    private var running: OrderSaveHandler? = null

    /**
     * With ignoreChecks the discount and minimum value checks that follow the calculation are
     * skipped, since the user has already accepted them.
     */
    @JvmOverloads
    fun save(type: SaveType, finalize: Boolean, fastDoc: Boolean, ignoreChecks: Boolean = false) {
        val handler = when (type) {
            SaveType.Submit -> OrderSubmitHandler(manager, vm, manager.commercialPolicyHandler, finalize, fastDoc)
            else -> OrderPostHandler(manager.documentScreen, manager, vm, finalize)
        }
        running = handler
        handler.fullSave(type == SaveType.Offline, ignoreChecks)
    }

    /**
     * Stops the save in progress at its next step. A document already sent stays with the server.
     */
    fun cancel() {
        cancelled.set(true)
        running?.cancel()
        manager.commercialPolicyHandler.cancel()
    }

    /**
     * Writes the document on the device only; the base handler has no server step.
     */
    open fun fullSave(local: Boolean, ignoreChecks: Boolean) {
        vm.viewModelScope.launch(Dispatchers.IO) {
            var hasError = true
            try {
                hasError = !saveLocally()
            } catch (t: Throwable) {
                vm.reportError(t)
            } finally {
                vm.saveFinished(hasError, false, !hasError && vm.repository.docsGoToMain)
            }
        }
    }

    //region Steps shared by the handlers

    /**
     * Runs the manager's database save and reports its result the way the manager does. Returns
     * true when the document was written.
     */
    internal suspend fun saveLocally(): Boolean {
        val result = manager.saveToDatabase(finalize)
        return withContext(Dispatchers.Main) {
            when {
                result >= DocumentManager.RESULT_SUCCESS -> {
                    manager.setSaved()
                    true
                }
                result == DocumentManager.RESULT_ERROR_MISSING_FIELDS -> {
                    vm.showToast("Η αποθήκευση δεν μπορεί να ολοκληρωθεί. Υποχρεωτικά πεδία δεν έχουν συμπληρωθεί.")
                    false
                }
                result == DocumentManager.RESULT_ERROR_NO_LINES -> {
                    vm.showToast("Η αποθήκευση δεν μπορεί να ολοκληρωθεί. Δεν υπάρχουν γραμμές στο παραστατικό.")
                    false
                }
                result == DocumentManager.RESULT_CANCELLED -> {
                    vm.showToast("Η διαδικασία ακυρώθηκε")
                    false
                }
                // RESULT_ERROR_HANDLED has been reported by the manager already.
                result == DocumentManager.RESULT_ERROR_HANDLED -> false
                else -> {
                    vm.showToast("Η αποθήκευση του παραστατικού απέτυχε. Συμπληρώστε τα υποχρεωτικά πεδία.")
                    false
                }
            }
        }
    }

    /**
     * Takes the document's number from its numbering series. The manager locks the document type
     * afterwards, so this runs on the main thread.
     */
    internal suspend fun reserveNumbering(): Boolean = withContext(Dispatchers.Main) {
        val header = manager.gatherData(false)
        manager.incrementNumbering(
                header.getString("CompanyId"),
                header.getString("CompanySiteId"),
                header.getString("DocumentTypeId"),
                vm.repository.prefs.deviceId
        )
    }

    /**
     * The discount and minimum value checks on a calculated order. Level 3 blocks the save, level
     * 2 only warns; both are shown through the check dialog and stop this save, which the user can
     * repeat without checks. Returns true when the save may go on.
     */
    internal suspend fun checkCalculatedOrder(calculated: OrderDataSet): Boolean = withContext(Dispatchers.Main) {
        val checker = manager.checker as OrderChecker
        val header = calculated.header
        val warning = StringBuilder()
        var block = false
        if (header.getInt("CheckItemMaxDisc") >= 2) {
            val blocking = header.getInt("CheckItemMaxDisc") == 3
            val text = checker.checkMaxDiscount(calculated, blocking)
            if (text.isNotEmpty()) {
                warning.append(text).append("\n\n")
                block = block || blocking
            }
        }
        if (header.getInt("CheckMinValue") >= 2) {
            val blocking = header.getInt("CheckMinValue") == 3
            val text = checker.checkMinOrderValue(calculated, blocking)
            if (text.isNotEmpty()) {
                warning.append(text)
                block = block || blocking
            }
        }
        if (warning.isEmpty()) {
            true
        } else {
            vm.command.postValue(DocumentScreenCommand.ShowCheckDialog(warning.toString().trim(), block, false, false))
            false
        }
    }

    /**
     * The upload request of the document: one "Documents" job whose source data is the order as
     * JSON.
     */
    internal fun buildGalaxyData(dataSet: OrderDataSet): JSONObject {
        val job = JSONObject()
                .put("EntityID", manager.documentId)
                .put("EntityName", "Documents")
                .put("Action", "Insert")
                .put("SourceData", dataSet.toJson())
        return JSONObject().put("Jobs", JSONArray().put(job))
    }

    /**
     * Stores the new status and mirrors it on the manager.
     */
    internal suspend fun setStatus(status: RecordStatus, jobId: Int? = null) {
        vm.repository.updateDocStatus(manager.documentId, status, jobId = jobId).getOrThrow
        withContext(Dispatchers.Main) {
            manager.recordStatus = status
            if (jobId != null) manager.setJobId(jobId)
        }
    }

    internal fun showSuccessMessage() {
        vm.showToast(manager.successString)
    }
    //endregion
}
