package gr.dorbeno.sfa.documents.order.listcommands

import gr.dorbeno.sfa.utils.order.DiscountType

/**
 * Supplies the second extra discount type id.
 */
internal object DiscountsDetailsViewExtra2Closure2 : () -> Int {
    /**
     * Exposes the second extra discount type as an Int for callers that take a supplier.
     */
    override fun invoke(): Int = DiscountType.EXTRA2_DISCOUNT.toInt()
}
