package gr.dorbeno.sfa.utils

fun Equals(first: Any?, second: Any?): Boolean = first == second


fun <T : Any> T?.nullCheck(): T {
    return this ?: throw NullPointerException()
}


inline fun <T : Any> T?.whenNotNull(func: (T) -> Unit) {
    if (this == null) return
    func(this)
}

/**
 * Matches with ==, so a T equal to any of vals counts as contained.
 */
fun <T> T.withIn(vararg vals: T): Boolean = vals.contains(this)

/**
 * Same as the vararg form, for callers that already hold the values in an array.
 */
@JvmName("withInArray")
fun <T> T.withIn(values: Array<T>): Boolean = this in values
