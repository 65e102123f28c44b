/*
 * Requests a POS token through the repository's service with unchanged arguments.
 */
package gr.dorbeno.sfa.data.repos

import okhttp3.RequestBody

suspend fun POSRepository.getTokenResponse( token: String, device: String, body: RequestBody) =
    service.getPOSToken(token, device, body)
