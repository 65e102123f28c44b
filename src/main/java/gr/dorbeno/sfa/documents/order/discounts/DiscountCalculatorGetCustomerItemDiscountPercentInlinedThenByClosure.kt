/*
 * Keeps the previous comparator's result and, only when that result is zero, orders the two
 * CustItemDiscount entries by their system value in ascending order.
 */
package gr.dorbeno.sfa.documents.order.discounts

class DiscountCalculatorGetCustomerItemDiscountPercentInlinedThenByClosure<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val result = previous.compare(left, right)
        if (result == 0){
            return (left as DiscountCalculator.CustItemDiscount).system.compareTo((right as DiscountCalculator.CustItemDiscount).system)
        }
        return  result
    }

}
