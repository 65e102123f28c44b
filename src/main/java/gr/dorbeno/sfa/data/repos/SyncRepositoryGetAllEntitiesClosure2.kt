/*
 * Fetches the entity list through the repository's authenticated request helper and turns each
 * entity into download data with its name, page size and per-profile flag. Any thrown error comes
 * back as a failed Result rather than propagating.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.service.sync.download.DownloadEntityData
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import kotlinx.coroutines.CoroutineScope

internal class SyncRepositoryGetAllEntitiesClosure2(
    private val repository: SyncRepository
) : suspend (CoroutineScope) -> Result<List<DownloadEntityData>> {

    override suspend fun invoke(scope: CoroutineScope): Result<List<DownloadEntityData>> {
        try {
            val response = repository.galaxyRequest {
                bearerToken, deviceId -> repository.service.getEntities(bearerToken, deviceId)
            }
            val entities = response.body()

            // Success needs both a successful status and a parsed body. A successful response with
            // no body fails with a fixed message. Any other response throws the error the
            // repository builds from it.
            if (response.isSuccessful && entities != null)
                return Result.success(
                    entities.map {
                        DownloadEntityData(it.name, it.pageSize, it.perProfile)
                    }
                )

            if (response.isSuccessful) throw MessageThrowable("Λήφθηκε κενή απάντηση")
            else throw repository.getError(response)
        } catch (t: Throwable) {
            return Result.failure(t)
        }
    }
}
