/*
 * Holds a table row: numeric id, three optional attributes, and quantity as text.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

data class AttributeTableLine(
		val id: Int,
		val attr1: AttributeData?,
		val attr2: AttributeData?,
		val attr3: AttributeData?,
		val qty: String
)
