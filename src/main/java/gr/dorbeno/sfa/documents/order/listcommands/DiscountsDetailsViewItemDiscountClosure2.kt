package gr.dorbeno.sfa.documents.order.listcommands

import gr.dorbeno.sfa.utils.order.DiscountType

/**
 * Supplies the item discount type id.
 */
internal object DiscountsDetailsViewItemDiscountClosure2 : () -> Int {
    /**
     * Exposes the item discount type as an Int for callers that take a supplier.
     */
    override fun invoke(): Int = DiscountType.ITEM_DISCOUNT.toInt()
}
