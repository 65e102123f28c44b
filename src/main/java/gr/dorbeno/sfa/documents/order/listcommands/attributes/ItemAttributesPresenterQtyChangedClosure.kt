/*
 * Builds, when invoked, "qty changed " plus the value parsed as a float, for example "2.5" gives
 * "qty changed 2.5", and non-numeric text gives "qty changed null".
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import kotlin.jvm.internal.Lambda

internal class ItemAttributesPresenterQtyChangedClosure(private val value: String) : Lambda<String>(0), Function0<String> {

    override fun invoke(): String {
        return "qty changed " + value.toFloatOrNull()
    }
}
