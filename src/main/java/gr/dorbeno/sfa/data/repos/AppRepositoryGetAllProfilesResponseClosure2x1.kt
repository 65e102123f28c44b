/*
 * Forwards the token and device id to the service's getProfiles call, in the shape of the request
 * function that AppRepositoryGalaxyRequestClosure2 takes.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.GalaxyProfile
import retrofit2.Response

internal class AppRepositoryGetAllProfilesResponseClosure2x1(private val repository:AppRepository) : suspend (String, String) -> Response<List<GalaxyProfile>> {

    override suspend fun invoke(token:String, device:String): Response<List<GalaxyProfile>> {
        return repository.service.getProfiles(token, device)
    }
}
