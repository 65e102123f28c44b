/*
 * Calls the given ticket request function, passing token and device before auth and body.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.TicketResponse
import okhttp3.RequestBody
import retrofit2.Response

suspend fun askResponse(call: suspend (String, String, String, RequestBody) -> Response<List<TicketResponse>>, auth: String, body: RequestBody, token: String, device: String) =
    call(token, device, auth, body)
