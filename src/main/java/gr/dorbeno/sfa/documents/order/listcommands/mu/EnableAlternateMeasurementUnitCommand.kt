/*
 * Counterpart of the disable command: the same steps in the same order, but it stores 1 under
 * "_amu_" to switch the row's alternate measurement unit on.
 */
package gr.dorbeno.sfa.documents.order.listcommands.mu

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.store.Store

/**
 *
 * Command to enable alternate measurement unit
 *
 */
class EnableAlternateMeasurementUnitCommand(command: CustomViewCommandDefinition) :
        ListItemCommand(command) {

    override fun execute(data: CursorRow, store: Store) {
        super.execute(data, store)
        mRequiresRefresh = true
        // This 1 and the 0 written by the disable command are the only two values these commands
        // put under "_amu_".
        store.change(mData, "_amu_", 1)
        triggerOnFinished()
    }

    companion object {
        const val TAG = "enable_alternate_measurement_unit"
    }
}
