/*
 * Wraps one online entity post as a suspend call that takes a token and a device value when
 * invoked. All other arguments are fixed when the object is built.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.TicketResponse
import java.util.concurrent.atomic.AtomicReference
import okhttp3.RequestBody
import retrofit2.Response

internal class AppRepositorySendEntityOnlineResponseClosure(private val repository: AppRepository, private val auth: String, private val entity: String, private val body: RequestBody, private val isCalculated: Boolean, private val fastDoc: AtomicReference<Boolean?>): suspend (String, String) -> Response<List<TicketResponse>> {

    override suspend fun invoke(token: String, device: String): Response<List<TicketResponse>> {
        // isCalculated is inverted before it is passed. fastDoc is read at call time, and null
        // counts as false.
        return repository.service.postEntity(token, device, auth, entity, body, !isCalculated, fastDoc.get() == true)
    }
}
