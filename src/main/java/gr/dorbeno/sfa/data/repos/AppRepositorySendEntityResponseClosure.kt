/*
 * Wraps one entity send as a suspend call that takes a token and a device value when invoked. All
 * other arguments are fixed when the object is built.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.TicketResponse
import java.util.concurrent.atomic.AtomicReference
import okhttp3.RequestBody
import retrofit2.Response

internal class AppRepositorySendEntityResponseClosure(private val repository: AppRepository, private val auth: String, private val entity: String, private val body: RequestBody, private val skipCP: Boolean, private val fastDoc: AtomicReference<Boolean?>): suspend (String, String) -> Response<List<TicketResponse>> {

    override suspend fun invoke(token: String, device: String): Response<List<TicketResponse>> {
        // fastDoc is read when invoked, not when built, and null counts as false. skipCP passes
        // through unchanged.
        return repository.service.sendEntity(token, device, auth, entity, body, skipCP, fastDoc.get() == true)
    }
}
