/*
 * Order save handler for submitting orders. fullSave starts its work in the background, and
 * calculatePolicy turns the callback-based commercial policy handler into one suspending call. On
 * success, the manager stores the calculation id and both data sets before the caller gets them
 * back. On failure, the call throws a ResThrowable.
 */
package gr.dorbeno.sfa.documents.order.save

import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.documents.utils.CommercialPolicyHandler
import gr.dorbeno.sfa.documents.utils.OrderDataSet
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel
import gr.dorbeno.sfa.utils.errors.ResThrowable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OrderSubmitHandler(manager: OrderManager, vm: DocumentViewModel, private val handler: CommercialPolicyHandler, finalize: Boolean, val fastDoc: Boolean) : OrderSaveHandler(
        manager, vm, finalize) {


    /**
     * The job runs on the IO dispatcher in the view model's scope, so it is cancelled when that
     * scope ends. The closure receives this handler and both flags.
     */
    override fun fullSave(local: Boolean, ignoreChecks: Boolean) {
        vm.viewModelScope.launch(Dispatchers.IO, block = OrderSubmitHandlerFullSaveClosure(this, local, ignoreChecks))
    }


    internal suspend fun calculatePolicy(orderRow: CursorRow, store: OrderStore, fastDoc: Boolean): Pair<OrderDataSet, OrderDataSet> {
        return suspendCoroutine {
            // Only one listener method may fire, because resuming the same continuation twice
            // throws.
            handler.execute(orderRow, store, manager.documentId, fastDoc, object : CommercialPolicyHandler.CommercialPolicyListener {
                override fun onCommercialPolicyReceived(dataSet: OrderDataSet, original: OrderDataSet, calculationId: Int) {
                    manager.setCalcId(calculationId)
                    manager.commercialPolicyReceived(dataSet, original)
                    it.resume(Pair(dataSet, original))
                }

                override fun onCommercialPolicyError(errorMessage: String) {
                    it.resumeWithException(ResThrowable(R.string.error_commercial_policy, errorMessage))
                }
            })
        }
    }


    // Looks the column up by exact name first, then as a qualified ".column" key
    internal fun CursorRow.getValue(column: String): String {
        // Example for column "qty": a key "QTY" matches first. If there is no such key, or its
        // value is blank, a key such as "t.qty" is used. If neither exists, the result is "".
        var value = this.data.toList().find { it.first.equals(column, true) }?.second ?: ""
        if (value.toString().isBlank()) value = this.data.toList().find { it.first.contains(".$column", true) }?.second
                ?: ""
        return value.toString()
    }


    companion object {

        const val TAG = "OrderSubmitHandler"
    }
}
