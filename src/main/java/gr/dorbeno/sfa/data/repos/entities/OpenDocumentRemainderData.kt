package gr.dorbeno.sfa.data.repos.entities

import java.math.BigDecimal

/**
 * The residual of an open document, already scaled to the document's decimals.
 */
data class OpenDocumentRemainderData(
    val tradeId: String,
    val residual: BigDecimal
)
