/*
 * Holds up to three optional column titles for an attribute table.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

data class AttributeTableHeader(
		val attr1: String?,
		val attr2: String?,
		val attr3: String?
)
