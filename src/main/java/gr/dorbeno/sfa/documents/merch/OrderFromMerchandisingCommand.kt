/*
 * Runs the "new_order" sub-action of a context action for a data row. Just before any
 * NewDocumentCommand in that run executes, it stores initialOrderLines as a new initial-data
 * payload and gives the command that payload's id. A companion helper builds an item-id list from
 * stored items.
 */
package gr.dorbeno.sfa.documents.merch

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity

import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.initialdata.InitialDocumentDataHandler
import gr.dorbeno.sfa.utils.store.Store

class OrderFromMerchandisingCommand(action: ContextAction) {

    private val orderAction: ContextAction? =
        action.subActions.firstOrNull { it.actionName == "new_order" }
    /**
     * Must be assigned before execute reaches a NewDocumentCommand, otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var initialOrderLines: ArrayList<CursorRow>

    fun execute(activity: Activity, data: CursorRow) {

        // When the action has no "new_order" sub-action, execute does nothing.
        orderAction?.let {
            CommandExecutor.executeCommand(activity as AppCompatActivity, it, data,
                object : CommandExecutor.ExecutionSequence() {
                    override fun beforeExecution(command: AppCommand) {
                        if (command is NewDocumentCommand) {
                            prepareDocumentCommand(command)
                        }
                    }

                }
            )
        }

    }

    /**
     * The payload must be created before setPayload and before its id is read.
     */
    private fun prepareDocumentCommand(command: NewDocumentCommand) {
        val handler = InitialDocumentDataHandler()
        handler.createInitialDataPayload()
        handler.payload.setPayload(initialOrderLines)
        command.initialDataID = handler.payload.id
    }

    companion object {

        fun getItemIDsForOrder(store: Store): String {
            return store.getStoredItems(true).filter {
                // Items with ItemId A (proposedQty 2) and B (proposedQty 0) yield "'A'".
                it.data["ItemId"] != null && it.data.getFloat("proposedQty") > 0
            }.joinToString(separator = ",") { "'${it.data["ItemId"] }'" }
        }
    }

}
