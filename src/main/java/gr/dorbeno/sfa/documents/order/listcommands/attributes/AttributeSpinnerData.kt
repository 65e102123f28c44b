/*
 * Pairs an id with a description; toString returns only the description.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

data class AttributeSpinnerData(var id: String, var description: String) {

    override fun toString(): String {
        return description
    }
}
