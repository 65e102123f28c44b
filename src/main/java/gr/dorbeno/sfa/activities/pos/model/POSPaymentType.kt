/*
 * Lists two payment methods; toString gives each one's fixed label text.
 */
package gr.dorbeno.sfa.activities.pos.model

enum class POSPaymentType {
    Card, IRIS;

    override fun toString() =
            when (this) {
                Card -> "Πιστωτική/Χρεωστική κάρτα"
                IRIS -> "IRIS πληρωμές"
            }
}
