/*
 * One links-dialog row: display text paired with its link string.
 */
package gr.dorbeno.sfa.activities.items.models

data class ItemLinksItem(val description: String, val link: String)
