package gr.dorbeno.sfa.documents.order.listcommands

import gr.dorbeno.sfa.utils.order.DiscountType

/**
 * Supplies the customer item discount type id.
 */
internal object DiscountsDetailsViewCustItemDiscountClosure2 : () -> Int {
    /**
     * Exposes the customer item discount type as an Int for callers that take a supplier.
     */
    override fun invoke(): Int = DiscountType.CUST_ITEM_DISCOUNT.toInt()
}
