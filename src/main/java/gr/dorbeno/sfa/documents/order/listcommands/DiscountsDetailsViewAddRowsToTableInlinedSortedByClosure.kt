/*
 * Sorts by executionOrder ascending. Both arguments are cast to LineDiscountDetails whatever T is,
 * so any other element throws ClassCastException.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails

/**
 * Orders discount details by their execution order.
 */
class DiscountsDetailsViewAddRowsToTableInlinedSortedByClosure<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        return compareValues((a as LineDiscountDetails).executionOrder,
                (b as LineDiscountDetails).executionOrder)
    }
}
