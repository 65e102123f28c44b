/*
 * Builds the commercial policies request once galaxyRequest has supplied a token and a device.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.ComPolicyListResponse
import gr.dorbeno.sfa.data.api.entities.ComPolicyParams
import retrofit2.Response

class DocumentRepositoryLoadCommercialPoliciesResponseClosure(
    private val repository: DocumentRepository,
    private val params: ComPolicyParams,
) : suspend (String, String) -> Response<ComPolicyListResponse> {
    override suspend fun invoke(token: String, device: String): Response<ComPolicyListResponse> {
        // The stored token is turned from cookie form into a bearer header, so "ss-id=abc" becomes
        // "Bearer abc". Every occurrence is replaced.
        val galaxyToken = repository.galaxyToken.replace("ss-id=", "Bearer ")
        return repository.service.getCommercialPolicies(token, device, galaxyToken, params)
    }
}
