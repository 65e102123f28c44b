/*
 * Builds the message on each call: "1.5" gives "qty changed 1.5", and "abc" gives "qty changed
 * null".
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

internal class ItemAlterCodeAttrsPresenterQtyChangedClosure(value: String) : () -> String by { "qty changed ${value.toFloatOrNull()}" }
