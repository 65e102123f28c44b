/*
 * Copies into an ArrayList only the elements whose toString is non-blank, and drops nulls.
 */
@file:JvmName("ArrayExtKt")

package gr.dorbeno.sfa.utils

fun <T> Array<T>.removeEmptyElements(): ArrayList<T> {
    return ArrayList(this.filter { el -> el?.toString()?.isNotBlank() ?: false })
}
