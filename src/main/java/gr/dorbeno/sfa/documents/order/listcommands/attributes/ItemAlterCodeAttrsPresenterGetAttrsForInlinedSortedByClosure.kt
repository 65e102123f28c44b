/*
 * Sorts elements ascending by AttributeData.order; any other element type throws
 * ClassCastException.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import java.util.Comparator

class ItemAlterCodeAttrsPresenterGetAttrsForInlinedSortedByClosure<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int = compareValues((a as AttributeData).order, (b as AttributeData).order)
}
