/*
 * Fetches profiles through the repository's galaxyRequest and maps each entry to
 * DownloadProfileData, parsing its id as a UUID. Any thrown error, including a malformed id,
 * becomes Result.failure.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.service.sync.download.DownloadProfileData
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

internal class AppRepositoryGetAllProfilesClosure2(private val repository: AppRepository) {

    suspend operator fun CoroutineScope.invoke(): Result<List<DownloadProfileData>> = try {
        repository.galaxyRequest(request = AppRepositoryGetAllProfilesResponseClosure2x1(repository)).let {
            if (it.isSuccessful && it.body() != null) {
                it.body()!!.map { profile -> DownloadProfileData(UUID.fromString(profile.id), profile.name) }
            } else if (it.isSuccessful) {
                // A successful response with a null body is still treated as a failure.
                throw MessageThrowable("Λήφθηκε κενή απάντηση")
            } else {
                throw repository.getError(it)
            }
        }.let { Result.success(it) }
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
