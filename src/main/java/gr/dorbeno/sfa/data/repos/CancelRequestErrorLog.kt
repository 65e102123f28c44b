/*
 * Lazily builds a log line from the HTTP status code, the response message, and the error's
 * message and stack trace.
 */
package gr.dorbeno.sfa.data.repos

import retrofit2.Response

private class CancelRequestErrorLog(
    private val response: Response<*>,
    private val error: Throwable
) : Function0<String> {
    override fun invoke(): String {
        return "AppRepository : ${response.code()} : ${response.message()}  ${error.message} ${error.stackTrace}"
    }
}
