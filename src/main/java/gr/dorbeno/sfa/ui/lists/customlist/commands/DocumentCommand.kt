/*
 * Hands the command definition and the tapped row to the current global activity when it is a
 * VMBaseActivity, then signals completion whether or not that activity handled it.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.VMBaseActivity
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.store.Store

class DocumentCommand(command: CustomViewCommandDefinition) : ListItemCommand(command) {

    override fun execute(data: CursorRow?, store: Store?) {
        super.execute(data, store)
        (SFA.Activity as? VMBaseActivity<*>)?.executeCustomViewCommand(mCommand, data)
        triggerOnFinished()
    }

    companion object {
        const val TAG = "base"
    }
}
