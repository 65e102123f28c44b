/*
 * Groups up to three attribute values, where only the first is required.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

data class AttributeCombinations(
		val attr1: AttributeData,
		val attr2: AttributeData?,
		val attr3: AttributeData?
)
