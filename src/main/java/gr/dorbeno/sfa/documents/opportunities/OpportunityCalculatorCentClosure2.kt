/*
 * Supplies a new BigDecimal of 100, with scale zero, on each call.
 */
package gr.dorbeno.sfa.documents.opportunities

import java.math.BigDecimal

/**
 * Provides the constant 100.
 */
internal object OpportunityCalculatorCentClosure2 : () -> BigDecimal {
    override fun invoke() = BigDecimal(100)
}
