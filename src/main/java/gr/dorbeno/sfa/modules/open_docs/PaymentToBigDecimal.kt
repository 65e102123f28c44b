package gr.dorbeno.sfa.modules.open_docs

import gr.dorbeno.sfa.data.repos.entities.OpenDocumentPaymentData
import java.math.BigDecimal

/**
 * Parses the payment amount, falling back to zero when it is not a number.
 */
internal object PaymentToBigDecimal : (OpenDocumentPaymentData) -> BigDecimal {
    /**
     * Any string that does not parse as a decimal, including an empty one, counts as zero rather
     * than failing.
     */
    override fun invoke(it: OpenDocumentPaymentData): BigDecimal {
        return it.payment.toBigDecimalOrNull() ?: BigDecimal.ZERO
    }
}
