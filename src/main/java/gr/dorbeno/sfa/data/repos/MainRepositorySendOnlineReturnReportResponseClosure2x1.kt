/*
 * Binds a prepared request body into a call taking token and device, so the repository can supply
 * both when it sends the return through transferReturnFromExVan.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.TicketResponse
import okhttp3.RequestBody
import retrofit2.Response

internal class MainRepositorySendOnlineReturnReportResponseClosure2x1(private val repository: MainRepository, private val body: RequestBody) : suspend (String, String) -> Response<List<TicketResponse>> {
    override suspend fun invoke(token: String, device: String): Response<List<TicketResponse>> = repository.service.transferReturnFromExVan(token, device, body)
}
