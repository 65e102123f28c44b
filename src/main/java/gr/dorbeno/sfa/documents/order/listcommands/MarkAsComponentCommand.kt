/*
 * Cycles the LineType of an order-list row, then asks the list to refresh and signals that the
 * command finished. execute checks the store type first, reads the current value from the row and
 * writes the next value through the inherited mStore and mData, not through the store argument.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.storeutils.StoreData
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.store.Store

class MarkAsComponentCommand(command: CustomViewCommandDefinition) :
		ListItemCommand(command) {

	override fun execute(rowData: CursorRow?, store: Store?) {
		super.execute(rowData, store)

		// Any other store is reported, and the command returns with no refresh and no finish
		// callback.
		if (store !is OrderStore) {
			ErrorReporter.reportError("OrderStore is required in this command")
			return
		}

		// Toggles the line type: 0 -> 1, 1 -> 3, 3 -> 1
		val type = rowData?.getInt("LineType") ?: 0
		// A null row reads as 0 and becomes 1; an unlisted value such as 2 matches no branch, yet
		// the refresh still runs.
		when (type) {
			0 -> mStore.change(mData as StoreData, "LineType", 1)
			1 -> mStore.change(mData as StoreData, "LineType", 3)
			3 -> mStore.change(mData as StoreData, "LineType", 1)
		}

		mRequiresRefresh = true
		triggerOnFinished()
	}

	companion object {
		const val TAG = "mark_as_component"
	}
}
