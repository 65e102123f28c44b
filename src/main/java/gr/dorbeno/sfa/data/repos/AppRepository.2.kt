package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.TicketResponse
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.log.LogCat
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

abstract class AppRepository(
    private val dbm: DBManager,
) {

    // Jobs Queue ##############################################################################

    /** Adds entity to Jobs Queue
     * @param entity entity name
     * @param data request data
     * @param log set it TRUE to save request in jobs log
     * */
    suspend fun sendEntity(entity: String, data: JSONObject, log: Boolean = true, skipCP: Boolean = false): Result<List<TicketResponse>> {
        // The stored token carries an "ss-id=" prefix; swapping it for "Bearer " gives the
        // Authorization header form, e.g. "ss-id=abc" becomes "Bearer abc".
        val token = getGalaxyToken().replace("ss-id=", "Bearer ")
        val body = data.toString().toRequestBody("application/json".toMediaTypeOrNull())

        var fastentry = false
        if (entity.equals("documents", ignoreCase = true)) {
            val jsonArray = data.getJSONArray("Jobs")
            // Only the first job of a documents request is checked; a non-object entry gives a
            // null ID and leaves fastentry false.
            val jsonDoc = (jsonArray.get(0) as? JSONObject)
            val docID = jsonDoc?.getString("EntityID")
            if (!docID.isNullOrBlank()) {
                // Documents whose type is marked as fast entry are flagged in the request
                val query = "SELECT cet.FastEntry fastDoc FROM Documents d LEFT JOIN CommEntryTypes cet ON " +
                        "cet.id = d.DocumentTypeId AND cet.CompanyId = d.CompanyId WHERE d.DocumentId = '${docID.replace("'", "''")}'"
                val result = loadScalar(query)
                // Any value other than exactly "1", including a null or failed lookup, leaves
                // fastentry false.
                fastentry = result.getOrNull() == "1"
            }
        }

        val response = galaxyRequest { api, url ->
            api.sendEntity(url, token, entity, body, skipCP, fastentry)
        }

        LogCat.log { "sendEntity response: $response" }

        if (!response.isSuccessful || response.body() == null) {
            val error = getError(response)
            val message = error.message
            val stackTrace = error.stackTrace
            LogCat.log { "sendEntity failed: $response $message\n${stackTrace.joinToString("\n")}" }
            return Result.failure("${response.code()} : ${response.message()}", getError(response))
        }

        val serverResponse = mutableListOf<TicketResponse>()
        // Non-null here because the check above returns on a null body.
        val tickets = response.body()!!
        LogCat.log { "sendEntity tickets: $tickets" }
        for (jobly in tickets) {
            // Jobs with status 3 or 4 are only reported; they are never stored or returned.
            if (jobly.status == 4 || jobly.status == 3) {
                ErrorReporter.reportError(jobly.statusText)
            } else if (jobly.jobID != null) {
                if (log) {
                    // The saved Url and PostData record where the request was sent and what was
                    // sent, stored with each job row.
                    val url = "${getServerUrl()}/services/sfa/sync/$entity"
                    val connection = dbm.openConnection()
                    // A connection failure returns at once, dropping the tickets already stored in
                    // this loop and skipping the remaining ones.
                    if (connection.hasError) return Result.failure(connection.error)
                    connection.value.use { db ->
                        val result = db.exec(
                            "insert or ignore into GalaxyJobs (JobID,EntityName,EntityID,Status,StatusName,StatusText,StatusDate,CreatedDate,Url,PostData) values (?,?,?,?,?,?,?,?,?,?)",
                            jobly.jobID as Any,
                            jobly.entityName,
                            jobly.entityID.orEmpty(),
                            jobly.status,
                            jobly.statusName,
                            jobly.statusText.orEmpty(),
                            jobly.statusDate.orEmpty(),
                            jobly.createdDate.orEmpty(),
                            url,
                            data.toString(),
                        )
                        // The returned list holds only jobs written to GalaxyJobs, so with log set
                        // to false it is always empty, even when the server accepted jobs.
                        if (!result.hasError) serverResponse.add(jobly)
                        else ErrorReporter.reportError(result.error, false, true)
                    }
                }
                if (jobly.entityName == "Activities") {
                    // Keep only the latest history entry of the activity
                    val activityId = jobly.entityID?.replace("'", "''")
                    dbm.openConnection().value.use { db ->
                        db.exec("DELETE FROM ActivityHistory \n" +
                                "WHERE ActivityId =  '${activityId}' \n" +
                                "AND \n" +
                                "ActivityHistoryId NOT IN ( \n" +
                                "SELECT ActivityHistoryId FROM ActivityHistory \n" +
                                "WHERE ActivityId = '${activityId}' \n" +
                                "ORDER BY ChangedDate DESC \n" +
                                "LIMIT 1\n)")
                    }
                }
            }
        }
        return Result.success(serverResponse)

    }

}
