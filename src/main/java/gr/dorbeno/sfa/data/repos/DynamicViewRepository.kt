/*
 * Fetches a report's schema and its raw data over the network through the inherited galaxyRequest
 * and service, and wraps each outcome in Result. Both methods fill in the report's uri template,
 * send the request, and turn any unsuccessful response into a failure whose message is "code :
 * message" and whose cause comes from getError.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.DynamicViewReport
import gr.dorbeno.sfa.data.api.entities.DynamicViewSchema
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.api.IClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DynamicViewRepository(
    app: Application,
    dm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    client: IClient,
    btm: BTManager
) : AppRepository(app, dm, fm, prefs, client, btm) {

    companion object {
        const val TAG = "DynamicViewRepository"
    }

    suspend fun getReportSchema(report: DynamicViewReport): Result<DynamicViewSchema> {
        // The schema path drops the whole "{KeyValue}/" segment, so "r/{KeyValue}/schema" becomes
        // "r/schema".
        val response = galaxyRequest { token, device ->
            service.getReportSchema(token, device, report.uri.replace("{KeyValue}/", ""))
        }

        if (response.isSuccessful) {
            // The !! throws if a successful response has no body.
            return Result.success(response.body()!!)
        }

        return Result.failure(
            "${response.code()} : ${response.message()}",
            cause = getError(response)
        )
    }

    suspend fun getReportData(report: DynamicViewReport, keyValue: String?): Result<String> {
        // A null keyValue becomes an empty string and the slash stays, so "r/{KeyValue}/data"
        // becomes "r//data".
        val response = galaxyRequest { token, device ->
            service.getReportSource(token, device, report.uri.replace("{KeyValue}", keyValue ?: ""))
        }

        if (response.isSuccessful) {
            // Reading the body blocks, so it runs on the IO dispatcher, and a null body gives "".
            val data = withContext(Dispatchers.IO) {
                response.body()?.string() ?: ""
            }
            return Result.success(data)
        }

        return Result.failure(
            "${response.code()} : ${response.message()}",
            cause = getError(response)
        )
    }
}
