package gr.dorbeno.sfa.documents.order.listcommands

import gr.dorbeno.sfa.utils.order.DiscountType

/**
 * Supplies the first extra discount type id.
 */
internal object DiscountsDetailsViewExtra1Closure2 : () -> Int {
    /**
     * Exposes the first extra discount type as an Int for callers that take a supplier.
     */
    override fun invoke(): Int = DiscountType.EXTRA1_DISCOUNT.toInt()
}
