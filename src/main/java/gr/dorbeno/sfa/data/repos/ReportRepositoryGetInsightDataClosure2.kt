/*
 * Loads insight data for an entity, key and type through the repository's authenticated request
 * helper and wraps the outcome in a Result. A successful response with text gives that text, and a
 * successful empty body gives a not-found message. Any other status gives a failure from the code,
 * message and parsed error. Exceptions become failures rather than propagating.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import kotlinx.coroutines.CoroutineScope

class ReportRepositoryGetInsightDataClosure2(private val repository: ReportRepository, private val entity: String, private val key: String, private val type: String) {
    suspend operator fun invoke(scope: CoroutineScope) = try {
        val response = repository.galaxyRequest { token, device ->
            repository.service.getInsights(token, device, entity, key, type)
        }
        try {
            // The body is read once here, before the status checks, because a ResponseBody can be
            // consumed only once.
            response.body()?.string().let {
                when {
                    response.isSuccessful && it != null -> Result.success(it)
                    response.isSuccessful && it == null -> Result.failure(repository.getString("Δεν βρέθηκαν δεδομένα προς φόρτωση"))
                    else                             -> repository.getError(response).let {
                        try {
                            // For example, a 404 with message Not Found yields "404 : Not Found"
                            // together with the parsed error.
                            Result.failure("${response.code()} : ${response.message()}", it)
                        } catch (t: Throwable) {
                            Result.failure(t)
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            Result.failure(t)
        }
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
