package gr.dorbeno.sfa.data.repos.entities

/**
 * A payment on an open document line; id is the document's trade id, or the category id when
 * isCategory is set. The payment is kept as text.
 */
data class OpenDocumentPaymentData(
    val lineId: String,
    val id: String,
    val isCategory: Boolean,
    val payment: String
)
