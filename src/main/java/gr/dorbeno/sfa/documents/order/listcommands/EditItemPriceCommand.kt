/*
 * Flags a list row's price as changed by the user, then passes the picked number on to the
 * inherited edit-value handling.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.lists.customlist.commands.EditValueCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver

class EditItemPriceCommand(command: CustomViewCommandDefinition, resolver: VariableResolver?, data: CursorRow?) :
    EditValueCommand(command, resolver, data) {

    override fun onNumberPicked(number: Double) {
        // The flag is written to mStore for mData before the inherited handler runs, so it is
        // already set when that handler acts on the number.
        mStore.change(mData, "PriceChangedByUser", 1)
        super.onNumberPicked(number)
    }

    companion object {
        const val TAG = "edit_item_price"
    }

}
