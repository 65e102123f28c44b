/*
 * Posts a return-report JSON object and yields the job ID the server assigns, running on the IO
 * dispatcher and returning any failure inside the Result.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MainRepository.postOnlineReturnReport( data: JSONObject): Result<Int> = withContext(dispatchers.IO) {

    this@postOnlineReturnReport.runCatching {
        val jsonBody: RequestBody = data.toString().toRequestBody("application/json".toMediaTypeOrNull())

        galaxyRequest(request = MainRepositorySendOnlineReturnReportResponseClosure2x1(this@postOnlineReturnReport, jsonBody))
            .let { response ->
                if (!response.isSuccessful) throw getError(response)
                // Only the first element of the response list is read; a null or empty body, or a
                // null jobID, throws the fixed message.
                response.body()?.firstOrNull()?.jobID ?: throw Throwable ("Υπήρξε πρόβλημα κατά την ανάκτηση του κωδικού εργασίας")
            }
    }
}
