/*
 * Returns the stored response's error body as text, or null when it has none.
 */
package gr.dorbeno.sfa.data.repos

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import retrofit2.Response

class DocumentRepositoryDownloadPdfDataClosure(
    private val response: AtomicReference<Response<*>?>,
) : suspend (CoroutineScope) -> String? {
    /**
     * The reference must already be set; string() consumes the error body, so it can be read only
     * once.
     */
    override suspend fun invoke(scope: CoroutineScope): String? = response.get()!!.errorBody()?.string()
}
