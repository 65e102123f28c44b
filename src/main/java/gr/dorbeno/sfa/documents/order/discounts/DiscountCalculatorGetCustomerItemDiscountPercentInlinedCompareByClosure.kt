/*
 * Orders two entries by ascending priority, casting both to DiscountCalculator.CustItemDiscount,
 * so any other element type throws ClassCastException.
 */
package gr.dorbeno.sfa.documents.order.discounts

class DiscountCalculatorGetCustomerItemDiscountPercentInlinedCompareByClosure<T> : Comparator<T>{
    override fun compare(left: T, right: T): Int {
        return (left as DiscountCalculator.CustItemDiscount).priority.compareTo((right as DiscountCalculator.CustItemDiscount).priority)
    }
}
