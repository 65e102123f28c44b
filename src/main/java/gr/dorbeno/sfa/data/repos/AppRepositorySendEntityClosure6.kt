/*
 * Builds a log message lazily from an HTTP response's code and message plus the captured error
 * details.
 */
package gr.dorbeno.sfa.data.repos

import retrofit2.Response

internal class AppRepositorySendEntityClosure6(private val response: Response<*>, private val errorMsg: String, private val errorResp: Array<StackTraceElement>): () -> String {

    override fun invoke(): String {
        return "AppRepository : ${response.code()} : ${response.message()}  $errorMsg $errorResp"
    }
}
