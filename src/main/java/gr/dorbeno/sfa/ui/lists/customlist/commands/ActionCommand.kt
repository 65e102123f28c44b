/*
 * Runs a list item's configured menu action: after the base execute, the command value and the row
 * go to the activity behind the given context.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands

import android.content.Context
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.VMBaseActivity
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.getActivity
import gr.dorbeno.sfa.utils.store.Store

class ActionCommand(private val context: Context,
                    command: CustomViewCommandDefinition) : ListItemCommand(command) {

    override fun execute(data: CursorRow?, store: Store?) {
        super.execute(data, store)
        // Without a value, or without a VMBaseActivity behind the context, nothing runs and
        // triggerOnFinished is never called.
        mCommand.value?.let { value ->
            (context.getActivity() as? VMBaseActivity<*>)?.let {
                it.executeMenuAction(value, data)
                triggerOnFinished()
            }
        }
    }

    companion object {
        const val TAG = "action"
    }
}
