/*
 * Helpers that compare values which may be null, assert that a value is not null, and run a block
 * only on a non-null value.
 */
package gr.dorbeno.sfa.utils

fun Equals(first: Any?, second: Any?): Boolean = first == second

@Throws(NullPointerException::class)
fun <T : Any> T?.nullCheck(): T = this ?: throw NullPointerException()

fun <T : Any> T?.whenNotNull(func: (T) -> Unit) {
    this?.let(func)
}
