/*
 * Holds an item's name and up to three units; the second and third may be null, each with a
 * decimal count, multiply flag and factor.
 */
package gr.dorbeno.sfa.activities.items.models

import java.math.BigDecimal
import java.util.UUID

data class ItemInfoData(
    val itemId: UUID,
    val name: String,
    val mu1: String,
    val mu1Decimals: Int,
    val mu2: String?,
    val mu2Decimals: Int,
    val mu2Multiply: Boolean?,
    val mu2Factor: BigDecimal?,
    val mu3: String?,
    val mu3Decimals: Int,
    val mu3Multiply: Boolean?,
    val mu3Factor: BigDecimal?
)
