/*
 * Fetches entity groups through the repository's authenticated request helper and turns each group
 * into a download instruction. Any error comes back as a failed Result rather than being thrown.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.activities.sync.model.SyncDownloadInstructionData
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import kotlinx.coroutines.CoroutineScope

internal class SyncRepositoryLoadDownloadInfoClosure2(
    private val repository: SyncRepository
) : suspend (CoroutineScope) -> Result<List<SyncDownloadInstructionData>> {

    override suspend fun invoke(scope: CoroutineScope): Result<List<SyncDownloadInstructionData>> {
        try {
            val response = repository.galaxyRequest {
                    bearerToken, deviceId -> repository.service.getEntityGroups(bearerToken, deviceId)
            }
            val groups = response.body()

            return when {

                // Each group's name fills both of the first two instruction fields, and its
                // entities contribute only their names. An empty group list is treated as invalid,
                // the same as a missing body.
                response.isSuccessful && groups != null && groups.isNotEmpty() ->
                    Result.success(groups.map { group ->
                        SyncDownloadInstructionData(
                            group.name,
                            group.name,
                            group.entities.map { it.name }
                        )
                    })

                // A successful response that fails the check above throws a fixed message. An
                // unsuccessful one throws the repository-built error; both are caught below.
                response.isSuccessful -> throw MessageThrowable("Λήφθηκαν μη έγκυρες παράμετροι εντολής")
                else -> throw repository.getError(response)
            }
        } catch (t: Throwable) {
            return Result.failure(t)
        }
    }
}
