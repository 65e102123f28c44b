/*
 * Turns the response body into text only when invoked; a null body gives "null".
 */
package gr.dorbeno.sfa.data.repos

import retrofit2.Response

internal class AppRepositorySendEntityClosure2(private val response: Response<*>) : () -> String {

    override fun invoke(): String = "${response.body()}"
}
