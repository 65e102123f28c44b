/*
 * Runs a block and swallows any Exception, returning null on failure. A block that itself returns
 * null cannot be told apart from one that failed.
 */
package gr.dorbeno.sfa.utils

fun <T> tryIgnored(function: () -> T): T? {
    var result: T? = null
    try {
        result = function()
    } catch (e: Exception) {

    }
    return result
}

fun tryIgnoredUnit(function: () -> Unit) {
    try {
        function()
    } catch (e: Exception) {

    }
}

suspend fun <T> tryIgnoredAsync(function: suspend () -> T): T? = try {
    function()
} catch (e: Exception) {
    null
}

fun <T> castTo(obj: Any?): T? = tryIgnored { obj as T }
