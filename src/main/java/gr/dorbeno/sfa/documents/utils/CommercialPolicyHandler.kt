/*
 * Runs the commercial-policy calculation for an order document. Each run first snapshots every
 * stored item's balance by ItemId. execute then launches the work as a job on the IO dispatcher,
 * while ticket gets a calculation id from the server. A successful ticket keeps the built data set
 * as originalOrder, which makes calculated true. resetOrder returns a copy of that data set with
 * the snapshot balances restored and then clears both, so it only yields a result after ticket
 * succeeds. cancel stops the job that execute started.
 */
package gr.dorbeno.sfa.documents.utils

import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.screens.document.viewmodels.DocumentViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

class CommercialPolicyHandler(val vm: DocumentViewModel) {

    /**
     * If execute has not run yet, job is null and this does nothing.
     */
    fun cancel() {
        job?.cancel(CancellationException(Localization.translate("Η διαδικασία ακυρώθηκε")))
    }

    interface CommercialPolicyListener {
        fun onCommercialPolicyError(errorMessage: String)
        fun onCommercialPolicyReceived(
            dataSet: OrderDataSet,
            original: OrderDataSet,
            calculationId: Int
        )
    }

    private var job: Job? = null
    internal val repo by lazy { vm.repository }
    var originalOrder: OrderDataSet? = null
        internal set

    @Suppress("unused")
    var id = 0
    val calculated get() = originalOrder != null

    /**
     * Holds the ItemId-to-balance snapshot from the latest run. If two items share an ItemId, the
     * last one's balance wins.
     */
    private val storeItemBalances = mutableMapOf<String, String?>()
    fun execute(
        headerData: CursorRow,
        store: OrderStore,
        documentID: String,
        fastDoc: Boolean,
        listener: CommercialPolicyListener?
    ) {
        storeItemBalances.clear()
        store.storedItems.forEach { storeItemBalances[it.data.getString("ItemId")] = it.data.getString("balance") }
        // The job is kept so cancel can stop it, and viewModelScope also cancels it when the view
        // model is cleared.
        val scope = vm.viewModelScope
        job = scope.launch(
            Dispatchers.IO,
            block = CommercialPolicyHandlerExecuteClosure2(
                this,
                headerData,
                store,
                documentID,
                fastDoc,
                listener
            )
        )
    }

    suspend fun ticket(
        headerData: CursorRow,
        store: OrderStore,
        documentID: String,
        fastDoc: Boolean,
        currentId: Int? = null
    ): Result<Int> {
        storeItemBalances.clear()
        store.storedItems.forEach { storeItemBalances[it.data.getString("ItemId")] = it.data.getString("balance") }

        return try {
            val dataSet = OrderDataSet.fromOrder(headerData, store, documentID)
            // Only a null or zero id asks the server for a new one; any other value, such as 42,
            // is reused unchanged.
            val id = if ((currentId == null) || (currentId == 0)) {
                val all = dataSet.toJson()
                val payload = JSONObject()
                    .put("Args", JSONArray())
                    .put("EntityID", dataSet.documentId)
                    .put("SourceData", JSONArray().put(all))
                // When the server cannot be reached, this waits 200 ms and then fails. A non-null
                // refreshToken result is thrown as an error message.
                if (repo.pingServer()) {
                    repo.refreshToken()?.let {
                        throw Exception(it)
                    }
                    repo.computeTicket(payload, fastDoc).getOrThrow ?: throw Throwable(
                        vm.getString("Υπήρξε πρόβλημα κατά την ανάκτηση του κωδικού εργασίας")
                    )
                } else {
                    delay(200)
                    throw Exception("Αδυναμία σύνδεσης με τον Server")
                }
            } else {
                currentId
            }

            // This is set only once an id is in hand, so a failed ticket leaves the previous
            // original order unchanged.
            originalOrder = dataSet
            Result.success(id)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    fun resetOrder(): OrderDataSet? {
        // With no calculation yet, this returns null and leaves the snapshot as it is.
        val orderDataset = originalOrder?.copy() ?: return null
        // put the stored item balances back on the copied lines
        orderDataset.lines.forEach { line ->
            storeItemBalances.forEach { (id, balance) ->
                if (id.equals(line.getString("ItemId"), true)) {
                    line.put("balance", balance)
                }
            }
        }

        originalOrder = null
        storeItemBalances.clear()

        return orderDataset
    }

    companion object {
        const val TAG = "CommercialPolicyHandler"
    }
}
