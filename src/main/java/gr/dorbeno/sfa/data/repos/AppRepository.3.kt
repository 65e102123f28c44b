package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.TicketResponse
import gr.dorbeno.sfa.data.repos.entities.TicketResultData
import gr.dorbeno.sfa.utils.log.LogCat
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

abstract class AppRepository(protected val dispatchers: IDispatchers) {

    companion object {
        @JvmStatic
        protected val INSERT_ERROR_DB = "(InsertErrorDB)"
    }

    suspend fun sendEntityOnline(entity: String, id: String, isCalculated: Boolean, data: JSONObject): Result<TicketResponse> {
        // The session token arrives as "ss-id=..." and is reshaped into a Bearer value, then
        // joined with the second token from galaxyRequest.
        val token = galaxyToken.replace("ss-id=", "Bearer ")
        val body = data.toString()
            .toRequestBody("application/json".toMediaTypeOrNull())
        var isFastDoc = false

        if (entity.equals("documents", true)) {
            // A document is sent as fast entry when its entry type is flagged so
            val query =
                "SELECT cet.FastEntry fastDoc FROM Documents d LEFT JOIN CommEntryTypes cet ON cet.id = d.DocumentTypeId AND cet.CompanyId = d.CompanyId WHERE d.DocumentId = '${id.replace("'", "''")}'"
            val result = loadScalar(query)
            // Only the scalar "1" marks a fast document; a failed query, null or any other value
            // leaves it false.
            isFastDoc = result.getOrNull()?.let { it == "1" } ?: false
        }


        with(galaxyRequest(false) { base2, token2 ->
            galaxyService.sendEntityOnline("$token $token2", entity, body, base2, isCalculated, isFastDoc)
        }) {
            if (isSuccessful && body() != null) {
                // The response may hold several entities; only the first whose entityID matches
                // the id, ignoring case, is used.
                val result = body()!!.firstOrNull { id.equals(it.entityID, true) }
                return result?.let {
                    LogCat.log { "sendEntityOnline: $it" }
                    // Statuses 1 and 2 count as accepted, but success also needs a jobID, which
                    // the caller needs for polling.
                    if (it.status == 1 || it.status == 2) {
                        if (it.jobID != null) {
                            Result.success(it)
                        } else {
                            Result.failure(
                                getString("\u0394\u03b5\u03bd \u03bc\u03c0\u03cc\u03c1\u03b5\u03c3\u03b5 \u03bd\u03b1 \u03bb\u03b7\u03c6\u03b8\u03b5\u03af \u03bf \u03ba\u03c9\u03b4\u03b9\u03ba\u03cc\u03c2 \u03b5\u03c1\u03b3\u03b1\u03c3\u03af\u03b1\u03c2")
                            )
                        }
                    } else {
                        Result.failure(it.statusName, Throwable(it.statusText))
                    }
                } ?: Result.failure(
                    getString(
                        "\u0394\u03b5\u03bd \u03bb\u03ae\u03c6\u03b8\u03b7\u03ba\u03b1\u03bd \u03b4\u03b5\u03b4\u03bf\u03bc\u03ad\u03bd\u03b1 \u03b3\u03b9\u03b1 \u03c4\u03bf id %s",
                        id
                    )
                )
            } else {
                val e = getError(this)
                LogCat.log { "sendEntityOnline error ${code()}: ${e.message}" }
                return Result.failure("${code()} : ${message()}", getError(this))
            }
        }
    }

    // Polls the job status until data arrives, the timeout elapses or cancel returns true
    suspend fun waitForResultFor(
        id: Int,
        timeout: Long = 0L,
        interval: Long = 500L,
        progression: Long = 500L,
        cancel: (() -> Boolean)? = null
    ): Result<TicketResultData?> = withContext(dispatchers.IO) {
        try {
            var delay = 0L
            // If cancel is already true or the loop never polls, this "timeout" failure is what
            // gets returned.
            var response: Result<TicketResultData> = Result.failure("timeout")
            // Waits start at least at 100 ms and grow by progression each round. With the defaults
            // the waits are 500, 1000, 1500 ms, for totals of 500, 1500, 3000 ms.
            var newDelay = interval.coerceAtLeast(100)
            var data: String? = null
            while (true) {
                if (cancel?.invoke() == true || data != null) {
                    break
                }

                // A timeout of 0 means no limit. The check runs before sleeping, so the total wait
                // can pass the timeout by one step.
                if (timeout != 0L && delay >= timeout) {
                    break
                }

                delay(newDelay)
                delay += newDelay

                response = getStatusFor(id)

                if (response.hasError) {
                    break
                }

                data = response.getOrNull()?.data
                // A negative progression is clamped so waits never shrink.
                newDelay += progression.coerceAtLeast(0L)
            }
            if (response.hasError) {
                Result.failure<TicketResultData?>(response.error)
            } else if (cancel?.invoke() == true && data == null) {
                Result.success(null)
            } else {
                Result.success(response.value)
            }
        } catch (e: Throwable) {
            Result.failure<TicketResultData?>(e)
        }
    }

}
