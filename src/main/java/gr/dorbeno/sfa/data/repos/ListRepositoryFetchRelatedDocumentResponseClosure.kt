/*
 * Download call for one related document: the id is captured here, and the caller supplies token
 * and device when invoking it.
 */
package gr.dorbeno.sfa.data.repos

import okhttp3.ResponseBody
import retrofit2.Response

internal class ListRepositoryFetchRelatedDocumentResponseClosure(
    private val repository: ListRepository,
    private val id: String,
) : suspend (String, String) -> Response<ResponseBody> {
    override suspend fun invoke(token: String, device: String): Response<ResponseBody> =
        repository.service.downloadRelatedDocument(token, device, id)
}
