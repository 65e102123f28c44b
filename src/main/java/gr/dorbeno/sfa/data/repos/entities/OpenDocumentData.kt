/*
 * Holds one open document with its trade id, position, date, code, BigDecimal amount and residual,
 * optional site and two flags.
 */
package gr.dorbeno.sfa.data.repos.entities

import java.math.BigDecimal

data class OpenDocumentData(
    val tradeId: String,
    val position: Int,
    val allowChange: Boolean,
    val date: String,
    val code: String,
    val amount: BigDecimal,
    val residual: BigDecimal,
    val site: String?,
    val hasMark: Boolean
)
