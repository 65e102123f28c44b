/*
 * Opens the discount details dialog for an order list row, passing the stored OrderStore, the row
 * data, a read-only flag and whether the order manager has extra discounts enabled. The read-only
 * flag is fixed at construction. execute must receive an OrderStore; it keeps that store for
 * showDiscountDetails, and any other store is reported as an error with no dialog.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.utils.getBool

class AddExtraDiscountCommand : ListItemCommand {

    companion object {
        const val TAG = "extra_discount"
        const val TAG_PARAM = "extra_discount_with_param"
        const val TAG_READ_ONLY = "extra_discount_readonly"
    }

    private val readOnly: Boolean

    private var mOrderStore: OrderStore? = null

    constructor(command: CustomViewCommandDefinition, readOnly: Boolean) : super(command) {
        this.readOnly = readOnly
    }

    constructor(command: CustomViewCommandDefinition, resolver: VariableResolver?, data: CursorRow?) : super(command) {
        this.readOnly = (
            if (resolver != null && command.readOnly?.startsWith("@") == true) {
                resolver.resolve(command.readOnly.substring(1), data)
            } else {
                command.readOnly
            }
        ).getBool()
    }

    override fun execute(data: CursorRow, store: Store) {
        super.execute(data, store)

        if (store is OrderStore) {
            mOrderStore = store

            showDiscountDetails(readOnly)
        } else {
            ErrorReporter.reportError("OrderStore is required in this command")
        }
    }

    private fun showDiscountDetails(readOnly: Boolean) {
        try {
            // A break anywhere from the parent widget's context to an OrderManager gives false
            // instead of an error.
            val extraDiscountsEnabled = (((mParentWidget?.view?.context as? DocumentScreen)?.vm?.manager as? OrderManager)?.extraDiscountsAreEnabled() ?: false)

            // With no current activity the method returns without a dialog; exceptions from
            // building or showing it are reported, not thrown.
            DiscountsDetailsView.newInstance(mOrderStore!!, mData, readOnly, extraDiscountsEnabled).show(SFA.Activity?.supportFragmentManager ?: return, "discount_details")

        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        }
    }
}
