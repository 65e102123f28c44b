package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.GalaxyConfig
import retrofit2.Response

/**
 * Fetches the galaxy configuration for the given token and device.
 */
internal class AppRepositoryDoDownloadGalaxyConfigResponseClosure2x1(
    private val repository: AppRepository
) : suspend (String, String) -> Response<List<GalaxyConfig>> {
    /**
     * Returns the raw Retrofit response, so the caller must check the status code and body.
     */
    override suspend fun invoke(token: String, device: String): Response<List<GalaxyConfig>> =
        repository.service.getConfig(token, device)
}
