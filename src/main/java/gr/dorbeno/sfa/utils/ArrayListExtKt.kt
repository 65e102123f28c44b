/*
 * Builds a new ArrayList from each element's clone value, cast unchecked to T.
 */
package gr.dorbeno.sfa.utils

import gr.dorbeno.sfa.utils.interfaces.CanBeCloned

fun <T : CanBeCloned> ArrayList<T>.copy(): ArrayList<T> {
    val list: ArrayList<T> = this.map{it.clone as T}.toCollection(ArrayList<T>())
    val clone = ArrayList<T>()
    clone.addAll(list)
    return clone
}
