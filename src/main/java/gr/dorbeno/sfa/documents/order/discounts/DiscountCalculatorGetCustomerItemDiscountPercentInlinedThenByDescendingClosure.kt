/*
 * Keeps the previous comparator's result and, only when that result is zero, orders by depth
 * descending by comparing the right entry's depth against the left's.
 */
package gr.dorbeno.sfa.documents.order.discounts

class DiscountCalculatorGetCustomerItemDiscountPercentInlinedThenByDescendingClosure<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val result = previous.compare(left, right)
        if (result == 0){
            return (right as DiscountCalculator.CustItemDiscount).depth.compareTo((left as DiscountCalculator.CustItemDiscount).depth)
        }
        return  result
    }


}
