/*
 * Holds a row's number, visibility and item definitions, empty by default.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions

data class RowDefinition(val number: Int, val visible: Boolean, val items: List<ItemDefinition> = emptyList())
