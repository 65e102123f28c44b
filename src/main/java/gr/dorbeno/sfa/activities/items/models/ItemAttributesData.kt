/*
 * Holds one attribute of an item as a description and value pair.
 */
package gr.dorbeno.sfa.activities.items.models

import java.util.UUID

data class ItemAttributesData(
    val itemId: UUID,
    val description: String,
    val value: String,
)
