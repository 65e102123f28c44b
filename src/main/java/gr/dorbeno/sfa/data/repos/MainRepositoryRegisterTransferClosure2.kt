/*
 * Registers a transfer through the repository's service, using the token and device that
 * galaxyRequest supplies, and maps the response to a Result; any thrown exception also becomes a
 * failure.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import kotlinx.coroutines.CoroutineScope

internal class MainRepositoryRegisterTransferClosure2(
    private val repository: MainRepository,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        return runCatching {
            val res = repository.galaxyRequest { token, device ->
                repository.service.registerTransfer(token, device)
            }
            if (res.isSuccessful) {
                Result.success()
            } else {
                val e = repository.getError(res)
                // The message reads like "500 : Internal Server Error", with the repository's
                // error as the cause.
                Result.failure(Throwable("${res.code()} : ${res.message()}", e))
            }
        }.getOrElse {
            Result.failure(it)
        }
    }
}
