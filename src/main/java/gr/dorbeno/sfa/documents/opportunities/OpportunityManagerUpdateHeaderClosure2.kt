/*
 * Builds a message showing the total value captured at construction, in BigDecimal's string form.
 */
package gr.dorbeno.sfa.documents.opportunities

import java.math.BigDecimal

internal class OpportunityManagerUpdateHeaderClosure2(private val value: BigDecimal):() -> String {
        override fun invoke() = "total value $value"
    }
