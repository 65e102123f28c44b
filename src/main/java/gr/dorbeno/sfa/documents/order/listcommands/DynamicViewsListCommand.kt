/*
 * Opens the dynamic views screen for the item in the tapped list row. execute first lets the base
 * command handle the row and store, and then showDynamicViews reads ItemId from mData. The id is
 * sent as a single "key-value" parameter, together with the dynamic views definition path, to
 * CommandExecutor on the current activity.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.store.Store

/**
 * Executes the dynamic views command and opens the dynamic views of the item
 **/
class DynamicViewsListCommand(command: CustomViewCommandDefinition) : ListItemCommand(command) {

    companion object {
        const val TAG = "dynamic_views"
    }

    var mCommand: CustomViewCommandDefinition = command

    override fun execute(data: CursorRow, store: Store) {
        super.execute(data, store)
        showDynamicViews()
    }

    private fun showDynamicViews() {
        try {
            // With no current activity, the method returns without opening anything or logging.
            val activity = SFA.Activity ?: return
            val itemId = mData.get("ItemId").toString()
            val params = ArrayList<PassedParamForCommand>()
            params.add(PassedParamForCommand("key-value", itemId))
            CommandExecutor.executeCommand(activity, "anew/items/dynamicviews.vwd", params)
        } catch (ex: Exception) {
            // Any exception while building or running the command is only logged, so the user sees
            // nothing.
            LogCat.log { "Execute ${ex.message}" }
        }
    }

}
