/*
 * Requests the DeviceConfigs file from the repository's service for a token and device, sending
 * currentAppVersion as the version parameter.
 */
package gr.dorbeno.sfa.data.repos

import okhttp3.ResponseBody
import retrofit2.Response

internal class LoginRepositoryImplDownloadConfigurationVersionResponseClosure(
    private val repository: LoginRepositoryImpl,
    private val currentAppVersion: Int,
) : suspend (String, String) -> Response<ResponseBody> {
    override suspend fun invoke(
        token: String,
        device: String,
    ): Response<ResponseBody> = repository.service.retrieveFile(
        token,
        device,
        "DeviceConfigs",
        mapOf(
            "version" to currentAppVersion.toString(),
        ),
    )
}
