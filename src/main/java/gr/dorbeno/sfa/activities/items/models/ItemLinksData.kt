/*
 * Pairs an item id with a link and its description.
 */
package gr.dorbeno.sfa.activities.items.models

import java.util.UUID

data class ItemLinksData(
    val itemId: UUID,
    val description: String,
    val link: String,
)
