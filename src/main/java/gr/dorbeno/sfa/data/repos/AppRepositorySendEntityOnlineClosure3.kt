/*
 * Formats a log line lazily from a response's HTTP code and message together with a thrown error's
 * message and stack.
 */
package gr.dorbeno.sfa.data.repos

import retrofit2.Response

internal class AppRepositorySendEntityOnlineClosure3(private val response: Response<*>, private val error: Throwable): () -> String {

    override fun invoke(): String {
        return "AppRepository : ${response.code()} : ${response.message()}  ${error.message} ${error.stackTrace}"
    }
}
