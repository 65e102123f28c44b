/*
 * Returns the jobID of the first ticket in the stored response. It gives null for a null body or
 * an empty list.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.TicketResponse
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response

class DocumentRepositoryComputeTicketIdClosure(
    private val response: AtomicReference<Response<List<TicketResponse>>?>,
) : suspend (CoroutineScope) -> Int? {
    /**
     * The reference must be set before this runs, or the !! throws.
     */
    override suspend fun invoke(scope: CoroutineScope): Int? =
        response.get()!!.body()?.firstOrNull()?.jobID
}
