/*
 * Holds one POS transaction response as a data class; when omitted, tip and instalments default to
 * null and isTransactionSynced to false.
 */
package gr.dorbeno.sfa.screens.document.model

data class POSResponse(
    val transaction: String?,
    val amount: String,
    val rrn: String,
    val maskedPan: String,
    val hostResponse: String?,
    val currency: String?,
    val uid: String,
    val txnNumber: Int,
    val id: String,
    val txnDateTime: String,
    val tip: String? = null,
    val instalments: String? = null,
    val authCode: String,
    val isTransactionSynced: Boolean = false
)
