/*
 * Groups three lists of AttributeSpinnerData entries, one per attribute.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

data class AttributeLookup(val attr1: List<AttributeSpinnerData>, val attr2: List<AttributeSpinnerData>, val attr3: List<AttributeSpinnerData>)
