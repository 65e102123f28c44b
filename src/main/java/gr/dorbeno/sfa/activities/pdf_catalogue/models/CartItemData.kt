/*
 * Item details with the same keys and display fields as CartItem, but with no quantity. It carries
 * a decimals count and a map of extra data keyed by strings instead.
 */
package gr.dorbeno.sfa.activities.pdf_catalogue.models

import java.util.UUID

data class CartItemData(
    val itemId: UUID,
    val attr1: UUID?,
    val attr2: UUID?,
    val attr3: UUID?,
    val description: String,
    val unit: String,
    val price: Double,
    val decimals: Int,
    val data: Map<String, Any?>) {
}
