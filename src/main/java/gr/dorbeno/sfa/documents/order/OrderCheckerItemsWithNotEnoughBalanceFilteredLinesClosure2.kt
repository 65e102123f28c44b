/*
 * Returns the first element, the string, of a (String, Double, Double) triple and drops both
 * numbers.
 */
package gr.dorbeno.sfa.documents.order

import kotlin.Triple

internal object OrderCheckerItemsWithNotEnoughBalanceFilteredLinesClosure2 : (Triple<String, Double, Double>) -> String {
    override fun invoke(triple: Triple<String, Double, Double>): String {
        return triple.first
    }
}
