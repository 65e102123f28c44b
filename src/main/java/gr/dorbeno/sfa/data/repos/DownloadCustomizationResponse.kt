/*
 * Passes a customization download to the repository's service and returns the raw Retrofit
 * response for the caller to check and read.
 */
package gr.dorbeno.sfa.data.repos

import okhttp3.ResponseBody

import retrofit2.Response

suspend fun DownloadServiceRepository.downloadCustomizationResponse(token: String, deviceId: String, appVersion: Int, currentVersion: Int): Response<ResponseBody> {
    return service.downloadCustomization(token, deviceId, appVersion, currentVersion)
}
