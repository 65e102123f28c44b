/*
 * Lazily builds a failure log line from a Retrofit response's status code and message plus the
 * error's message.
 */
package gr.dorbeno.sfa.data.repos

import retrofit2.Response

class AskFailureMessage (private val response: Response<*>, private val error: Throwable): () -> String {
    override fun invoke(): String {
        return "AppRepository : ${response.code()} : ${response.message()}  ${error.message} ${error.stackTrace}"
    }
}
