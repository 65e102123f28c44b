/*
 * Reads Retrofit error bodies into typed objects through moshi, retries suspend calls that end in
 * EOFException, and joins URL segments with trailing slashes.
 */
package gr.dorbeno.sfa.utils

import gr.dorbeno.sfa.utils.log.LogCat
import java.io.EOFException
import retrofit2.Response

inline fun <reified T> Response<*>.getErrorResponse(): T? {
    try {
        // The body is read as a string once, and any read or parse failure returns null.
        return errorBody()?.string()?.let {

            // a body that parses the same as an empty object counts as no error
            val empty = moshi.adapter(T::class.java).fromJson("{}")
            val error = moshi.adapter(T::class.java).fromJson(it)
            if (empty == error)
                null
            else
                error
        }
    } catch (e: Exception) {

        return null
    }
}

suspend fun <T> tryTimes(times: Int = 3, func: suspend () -> T): T {
    // At least two attempts run even if times is 1. Only EOFException is retried; other exceptions
    // escape at once, and after the last failure the last EOFException is rethrown.
    var tries = times.coerceAtLeast(2)

    var lastException: EOFException? = null
    var failed = false

    try {
        while (tries > 0)
            try {

                return func()
            } catch (e: EOFException) {
                lastException = e
                e.printStackTrace()
                tries--
            }
        failed = true
        throw lastException!!
    } finally {
        LogCat.log { "TryTimes tried ${times - tries} times before ${if (failed) "failing" else "succeeding"}" }
    }
}

fun String.toHttpPath(): String = if (this.endsWith('/'))  this else "$this/"

fun String.appendField(field : String) = this.toHttpPath() + field

fun String.appendPath(path: String): String {
        // Both parts end up slash-terminated, so "a".appendPath("b") gives "a/b/", and a leading
        // slash on path is kept.
        return this.toHttpPath() + path.toHttpPath()
}
