/*
 * Sets the document's header discount from a picked number. discountKind 1 treats the number as a
 * percent; any other kind treats it as an amount. The other figure is derived from the row's
 * TotAftDiscNetValue. execute must run before onNumberPicked, because it keeps the OrderStore that
 * receives the result. Editing is skipped when the screen's manager is an OrderManager with extra
 * discounts disabled or a fast document. After storing, the command flags a refresh, finishes and
 * notifies listeners with a HEADER change.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.ui.lists.customlist.commands.EditValueCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver
import gr.dorbeno.sfa.ui.views.numberpicker.NumberPickerFragment
import gr.dorbeno.sfa.utils.bigDecimalFromObject
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.order.DiscountType
import gr.dorbeno.sfa.utils.store.ChangeType
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountData
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails
import java.math.BigDecimal
import java.math.BigDecimal.ROUND_HALF_UP

/**
 * Edits the document header discount, as a percent or as a value depending on the discount kind
 **/
class EditHeaderDiscountPercentCommand(command: CustomViewCommandDefinition, resolver: VariableResolver, data: CursorRow, private val discountKind: Int) :
        EditValueCommand(command, resolver, data), NumberPickerFragment.NumberPickedListener {

    companion object {
        private const val TAG = "editheaderdiscount"
        const val TAG_VAL = "editheaderdiscountvalue"
        const val TAG_PERC = "editheaderdiscountpercent"
    }

    /**
     * Set only by execute, and only when the store is an OrderStore.
     */
    private var mOrderStore: OrderStore? = null

    override fun execute(data: CursorRow, store: Store) {
        (mParentWidget?.view?.context as? DocumentScreen)?.vm?.manager.let {
            // The block is entered with plain let, so when no DocumentScreen or manager is found
            // `it` is null. Both guards then fail and the edit goes ahead.
            if (it is OrderManager && !it.extraDiscountsAreEnabled()) return
            if ((mParentWidget?.view?.context as? DocumentScreen)?.vm?.manager.let { it is OrderManager && it.isFastDocument } == true) return
            super.execute(data, store)
            if (store is OrderStore)
                mOrderStore = store
            else {
                ErrorReporter.reportError("OrderStore is required in this command")
            }
        }
    }


    override fun onNumberPicked(number: Double) {
        val totAftDiscNetValue = mData.get("TotAftDiscNetValue").bigDecimalFromObject(2)
        val discountPercent: BigDecimal
        val discountValue: BigDecimal
        if (discountKind == 1) {
            discountPercent = number.bigDecimalFromObject(2)
            // The percent is applied to the net total, e.g. 10 percent of 250.00 gives 25.00.
            discountValue = discountPercent.multiply(totAftDiscNetValue).divide(BigDecimal(100), 2, ROUND_HALF_UP)
        } else {
            discountValue = number.bigDecimalFromObject(2)
            // A zero net total gives a zero percent instead of dividing by zero. Otherwise, e.g.,
            // an amount of 25 on 250.00 gives 10.00.
            discountPercent = if (totAftDiscNetValue.compareTo(BigDecimal.ZERO) == 0) BigDecimal.ZERO
            else discountValue.multiply(BigDecimal(100)).divide(totAftDiscNetValue, ROUND_HALF_UP).setScale(2, ROUND_HALF_UP)
        }
        // VAT on the discount is always 24 percent of its value, e.g. 25.00 gives 6.00, whatever
        // the kind.
        val discountVATValue = discountValue.multiply(BigDecimal(24)).divide(BigDecimal(100), ROUND_HALF_UP).setScale(2, ROUND_HALF_UP)

        val discount = LineDiscountDetails().apply {
            discountTypeId = DiscountType.HEADER_DISCOUNT.toInt()
            this.discountPercent = discountPercent
            executionOrder = 9999
            discountSource = 1
            documentId = mData.getString("DocumentId")
            this.discountKind = this@EditHeaderDiscountPercentCommand.discountKind
            this.discountValue = discountValue
            this.discountVATValue = discountVATValue
        }
        // A fresh LineDiscountData replaces any earlier header discount data, so it holds only
        // this one HEADER_DISCOUNT entry.
        val discountData = LineDiscountData().apply { discountDetails.put(DiscountType.HEADER_DISCOUNT.toInt(), discount) }
        mOrderStore!!.headerDiscountData = discountData
        mRequiresRefresh = true
        triggerOnFinished()
        mStore.notifyListeners(ChangeType.HEADER, mData.getStoreItemData())
    }
}
