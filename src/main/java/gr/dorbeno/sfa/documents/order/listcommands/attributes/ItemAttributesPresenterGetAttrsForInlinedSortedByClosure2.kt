/*
 * Sorts items ascending by their AttributeData order; any item that is not AttributeData makes the
 * cast throw.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import java.util.Comparator

class ItemAttributesPresenterGetAttrsForInlinedSortedByClosure2<T : Any?> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return (a as AttributeData).order.compareTo((b as AttributeData).order)
    }

}
