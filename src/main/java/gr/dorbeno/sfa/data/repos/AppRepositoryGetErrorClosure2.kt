/*
 * Builds a Throwable that describes a failed Retrofit response. It prefers a parsed PostError
 * body, then the HTTP code and message. A successful response yields a bare Throwable, and errors
 * while reading or parsing are swallowed.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.PostError
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.moshi
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response

internal class AppRepositoryGetErrorClosure2(private val response: Response<*>) {

    suspend operator fun CoroutineScope.invoke(): Throwable {
        if (response.isSuccessful) return Throwable()
        val body = runCatching { response.errorBody()?.string() }.getOrNull()
        return runCatching {
            // The parse is wrapped on its own so that a body which is not a PostError falls
            // through to the code branch and is kept as the cause.
            val reply = body?.let { runCatching { moshi.adapter(PostError::class.java).fromJson(it) }.getOrNull() }
            LogCat.log { "reply was $reply" }
            val message = when {
                reply != null -> "${reply.response?.errorCode} : ${reply.response?.message}\n${reply.response?.stackTrace?.split('\n')?.joinToString(separator = "\t\n")}"
                response.code() != 0 -> "${response.code()} : ${response.message()}"
                else -> response.message()
            }
            Throwable(message, if (reply == null && body != null) Throwable(body) else null)
        }.getOrElse { Throwable(body) }
    }
}
