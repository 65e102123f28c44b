/*
 * Names three POS operations and maps each to and from a fixed key text through toString and
 * fromValue.
 */
package gr.dorbeno.sfa.activities.pos.model

enum class POSAction {
    Payment, Void, Refund;

    override fun toString() =
            when (this) {
                Payment -> "pos_payment"
                Void -> "pos_void"
                Refund -> "pos_refund"
            }

    companion object {
        /**
         * Declared in the companion, so callers must import it or be in its scope; unknown text
         * gives null.
         */
        fun String.toAction(): POSAction? = fromValue(this)

        fun fromValue(value: String): POSAction? =
                when (value) {
                    Payment.toString() -> Payment
                    Void.toString() -> Void
                    Refund.toString() -> Refund
                    else -> null
                }
    }
}
