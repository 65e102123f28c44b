/*
 * Starts a new order from a context action by running that action's "new_order" sub-action through
 * CommandExecutor. Callers first set initial data and order lines. When a NewDocumentCommand is
 * about to run, execute copies them into a new InitialDataManager payload, gives the command that
 * payload's id and marks the command new.
 */
package gr.dorbeno.sfa.documents.order

import androidx.appcompat.app.AppCompatActivity
import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.initialdata.InitialDataManager
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.utils.store.StoreItem

class OrderFromActivityCommand(action: ContextAction) {

    /**
     * Null when no sub-action is named "new_order"; execute then does nothing.
     */
    private val orderAction: ContextAction? = action.subActions.firstOrNull { it.actionName == "new_order" }

    private val initialLines = mutableListOf<CursorRow>()
    /**
     * A later value for the same key replaces the earlier one, and null values are still passed on
     * as parameters.
     */
    private val initialData = mutableMapOf<String, String?>()

    fun addInitialData(key: String, value: String?) {
        initialData[key] = value
    }

    /**
     * Replaces rather than appends, so after two calls only the second list remains.
     */
    fun setInitialOrderLines(lines: List<CursorRow>) {
        initialLines.clear()
        initialLines.addAll(lines)
    }

    fun execute(activity: AppCompatActivity, data: CursorRow) {
        orderAction?.let {
            CommandExecutor.executeCommand(activity, it, data, object : CommandExecutor.ExecutionSequence() {
                override fun beforeExecution(command: AppCommand) {
                    // Only NewDocumentCommand instances are prepared; any other command in the
                    // sequence runs unchanged.
                    if (command is NewDocumentCommand) {
                        prepareDocumentCommand(command)
                        command.isNew = true
                    }
                }
            })
        }
    }

    private fun prepareDocumentCommand(command: NewDocumentCommand) {
        val data = InitialDataManager.createNewPayload()
        data.setPayload(initialLines)
        initialData.forEach { entry ->
            data.addParameter(entry.key, entry.value)
        }

        // The command receives only the payload id, not the lines or parameters themselves.
        command.initialDataID = data.id
    }

    companion object {
        const val PAYMENT_TERM_ID = "OrderFromActivityPaymentTerm"
        const val EXTRA_DISCOUNT = "OrderFromActivityDiscount"

        /**
         * Builds a comma separated list of the quoted item ids of the stored items
         * that have an item id and a positive quantity in [qtyColumn].
         */
        @JvmOverloads
        fun getItemIDsForOrder(store: Store, qtyColumn: String = "proposedQty"): String {
            // For example, stored items A1 with quantity 3, B2 with 0 and C3 with 1.5 give
            // 'A1','C3'.
            return store.getStoredItems(true)
                    .filter { it: StoreItem -> it.data["ItemId"] != null && it.data.getFloat(qtyColumn) > 0 }
                    .joinToString(separator = ",") { "'${it.data["ItemId"]}'" }
        }
    }
}
