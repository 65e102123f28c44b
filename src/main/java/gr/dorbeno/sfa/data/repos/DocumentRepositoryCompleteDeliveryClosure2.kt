/*
 * Runs one delivery request through the repository's galaxyRequest and turns the HTTP response
 * into a Result. When onlyRegister is true it calls registerTransfer, otherwise
 * registerAndConfirm, both for the same id. A successful response gives success; any other
 * response or thrown exception gives failure.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.utils.log.LogCat
import kotlinx.coroutines.CoroutineScope

class DocumentRepositoryCompleteDeliveryClosure2(
    private val repository: DocumentRepository,
    private val onlyRegister: Boolean,
    private val id: String,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        try {
            // galaxyRequest supplies the token and device passed to the chosen service call.
            val response = repository.galaxyRequest { token, device ->
                if (onlyRegister) {
                    repository.service.registerTransfer(token, device, id)
                } else {
                    repository.service.registerAndConfirm(token, device, id)
                }
            }
            LogCat.log { "response: ${response.message()} - ${response.body()} " }

            return if (response.isSuccessful) {
                Result.success()
            } else {
                // For example, code 404 with message "Not Found" gives "404 : Not Found", paired
                // with repository.getError's reading of the response.
                Result.failure(
                    "${response.code()} : ${response.message()}",
                    repository.getError(response),
                )
            }
        } catch (e: Throwable) {
            // Exceptions are returned as a failure instead of being thrown to the caller.
            return Result.failure(e)
        }
    }
}
