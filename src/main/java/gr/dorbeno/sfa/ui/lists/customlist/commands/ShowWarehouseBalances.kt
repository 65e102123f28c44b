/*
 * Opens the item balance dialog for the row's item and company over the current SFA activity. A
 * missing activity, row, ItemId or CompanyId becomes a MessageThrowable, which the catch hands to
 * ErrorReporter instead of letting it escape.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.activities.items.fragments.ItemBalanceDialog
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.store.Store

class ShowWarehouseBalances(command: CustomViewCommandDefinition, private val settings: IPreferences) :
	ListItemCommand(command) {

	override fun execute(data: CursorRow?, store: Store?) {
		super.execute(data, store)

		try {
			val activity = SFA.Activity ?: throw MessageThrowable("Δεν μπόρεσε να βρεθεί η βασική οθόνη")
			// A null row and a null ItemId both fall through to the ItemId error thrown below;
			// CompanyId is checked only once ItemId exists.
			if (data != null) {
				val itemId: String? = data.getString("ItemId")
				if (itemId != null) {
					val companyId = data.getString("CompanyId") ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "CompanyId")

					// Returning here skips the final throw, which is reached only when no dialog
					// was shown.
					ItemBalanceDialog.newInstance(companyId, itemId).show(activity.supportFragmentManager, "ItemBalanceDialog")
					return
				}
			}
			throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "ItemId")
		} catch (error: Throwable) {
			ErrorReporter.reportError(error)
		}
	}

	companion object {
		const val TAG = "show_warehouse_balances"

		private const val USE_BALANCE_FIELD = "uib.InitialLoad + uib.ReturnQuantity + uib.Quantity,ib.balance"
		private const val NON_USE_BALANCE_FIELD = "ib.balance"
	}
}
