/*
 * Runs a block and swallows any Exception, giving null or nothing in its place; castTo wraps its
 * cast the same way.
 */
package gr.dorbeno.sfa.utils

fun <T> tryIgnored(function: () -> T) = try {
    function()
} catch (e: Exception) {
    null
}

inline fun tryIgnored(function: () -> Unit) {
    try {
        function()
    } catch (e: Exception) {
    }
}

inline suspend fun <T> tryIgnoredAsync(function: suspend () -> T) = try {
    function()
} catch (e: Exception) {
    null
}

// use with care!!!
fun <T> castTo(obj: Any?) = tryIgnored { obj as? T }
