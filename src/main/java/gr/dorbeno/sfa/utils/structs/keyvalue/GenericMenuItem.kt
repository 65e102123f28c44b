/*
 * Pairs an id with a display label, and toString returns only the label.
 */
package gr.dorbeno.sfa.utils.structs.keyvalue

data class GenericMenuItem<T>(val id: T, val display: String) {
    override fun toString(): String {
        return display
    }
}
