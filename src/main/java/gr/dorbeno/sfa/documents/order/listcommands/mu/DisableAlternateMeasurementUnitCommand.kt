/*
 * List-item command that turns the alternate measurement unit off for a row. After the base
 * handling runs, it flags the list for refresh, stores 0 under "_amu_" for the row, then signals
 * completion.
 */
package gr.dorbeno.sfa.documents.order.listcommands.mu

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.store.Store

/**
 *
 * Command to disable alternate measurement unit
 *
 */
class DisableAlternateMeasurementUnitCommand(command: CustomViewCommandDefinition) :
        ListItemCommand(command) {

    override fun execute(data: CursorRow, store: Store) {
        super.execute(data, store)
        mRequiresRefresh = true
        store.change(mData, "_amu_", 0)
        // Called last, so anything reacting to completion already sees the stored 0 and the
        // refresh flag.
        triggerOnFinished()
    }

    companion object {
        const val TAG = "disable_alternate_measurement_unit"
    }
}
