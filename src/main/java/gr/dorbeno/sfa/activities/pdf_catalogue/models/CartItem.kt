/*
 * A cart line keyed by item id plus three optional attribute ids, with display text, price and
 * quantity.
 */
package gr.dorbeno.sfa.activities.pdf_catalogue.models

import java.util.UUID

data class CartItem(
    val itemId: UUID,
    val attr1: UUID?,
    val attr2: UUID?,
    val attr3: UUID?,
    val description: String,
    val unit: String,
    val price: Double,
    val quantity: Double
)
