/*
 * Holds one attribute row shown in the dialog list: a description and a value.
 */
package gr.dorbeno.sfa.activities.items.models

data class ItemAttributesItem(
    val description: String,
    val value: String
)
