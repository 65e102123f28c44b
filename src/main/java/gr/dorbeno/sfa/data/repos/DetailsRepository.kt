/*
 * Connects an activity-details screen to the remote service and the local database. It downloads
 * an activity's PDF report into the cache directory, and it uploads a picked document as a base64
 * "InsertFile" sync job, storing each returned job in GalaxyJobs. It also reads table rows as JSON
 * with related-table rows nested in them, marks rows as submitted, and looks up customer data by
 * TIN along with tax office and profession IDs. Activity status reads and writes go to an
 * AppointmentModule. Most public methods turn failures into Result.failure instead of throwing.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.location.Location
import android.net.Uri
import android.util.Base64
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.Job
import gr.dorbeno.sfa.data.api.entities.SourceData
import gr.dorbeno.sfa.data.api.entities.SyncJobs
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.db.ForeignKeyInfo
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.ActivityStatusData
import gr.dorbeno.sfa.data.repos.entities.TinInfoData
import gr.dorbeno.sfa.modules.appointments.AppointmentModule
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.date.toDate
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.moshi
import java.io.File
import java.io.InputStream
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * All constructor arguments go straight to AppPrintRepository, which supplies app, fm, dbm,
 * service, galaxyRequest, galaxyToken and serverUrl. Dispatchers default to AppDispatchers.
 */
class DetailsRepository(
    app: Application,
    dm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    client: IClient,
    btm: BTManager,
    dispatchers: IDispatchers = AppDispatchers
) : AppPrintRepository(app, dm, fm, prefs, client, btm, dispatchers) {

    companion object {
        const val TAG = "DetailsRepository"
    }

    /**
     * Lazy, so the module is built only on the first status call; it is given this repository.
     */
    private val appointmentModule by lazy { AppointmentModule(this) }

    suspend fun downloadPdf(activityId: String?): Result<File> {
        // The file is named after the activity ID in the app cache, so a null ID gives "null.pdf".
        val file = File(app.cacheDir, "$activityId.pdf")
        return try {
            val resp = galaxyRequest { token, deviceId ->
                service.getGalaxyReport(token, deviceId, activityId)
            }
            // The error body is expected to be JSON holding ResponseStatus.Message. If it is not
            // JSON, the parser throws and the catch below returns that exception instead.
            if (!resp.isSuccessful) {
                val errBody = resp.errorBody()?.string()
                val errorJson = JSONObject(errBody)
                val responseStatus = errorJson.getJSONObject("ResponseStatus")
                return Result.failure("Error ${resp.code()}: ${resp.message()} - ${responseStatus.getString("Message")}")
            }

            // use closes the response body after streaming; a missing body yields the fixed
            // failure message.
            resp.body()?.use { body ->
                LogCat.log { "downloadPdf: ${body.contentLength()} bytes" }
                fm.saveStream(body.byteStream(), file, -1).getOrThrow
                Result.success(file)
            } ?: Result.failure(getString("Λήφθηκε λάθος απάντηση"))
        } catch (t: Throwable) {
            // Any failure removes a partly written file; errors while deleting are ignored.
            tryIgnored { file.delete() }
            Result.failure(t)
        }
    }

    suspend fun loadSchema(): Result<List<TableInfo>> {
        return try {
            // Only names ending in ".tbl" are loaded, so for "a.tbl", "b.tbl" and "notes.txt" two
            // TableInfo objects result. The first file that fails aborts the whole list.
            val tables = listConfigurationFiles("anew/schema").getOrThrow
                .filter { it.endsWith(".tbl") }
                .map {
                    loadConfigurationFileToObject<TableInfo>("anew/schema/$it").getOrThrow
                }
            Result.success(tables)
        } catch (t: Throwable) {
            Result.failure("Error loading database schema", t)
        }
    }

    suspend fun sendRelatedDocumentToServer(
        entity: String?,
        uri: Uri,
        newName: String?,
        descr: String?,
        relatedDocumentEntityId: String?
    ): Result<Unit> {
        return try {
            var inputStream: InputStream? = null
            // If the resolver returns null, bytes stays null and the !! below throws, which the
            // catch turns into a failure.
            withContext(Dispatchers.IO) {
                inputStream = app.contentResolver.openInputStream(uri)
            }
            val bytes = withContext(Dispatchers.IO) { inputStream?.readBytes() }
            val base64 = fm.encodeToString(bytes!!, Base64.DEFAULT)
            LogCat.log { base64 }
            val source = SourceData(base64, descr.orEmpty(), newName.orEmpty())
            // A single job is sent; null entity, ID, name or description become empty strings.
            val jobs = SyncJobs(arrayListOf(Job("InsertFile", relatedDocumentEntityId.orEmpty(), entity.orEmpty(), source)))
            uploadRelatedDocument(entity, jobs)

        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    internal suspend fun uploadRelatedDocument(entity: String?, data: SyncJobs): Result<Unit> {
        return try {
            // The device header is galaxyToken with its "ss-id=" prefix swapped for "Bearer ", so
            // "ss-id=abc" becomes "Bearer abc". The lambda's own galaxyToken parameter shadows the
            // property and goes to auth.
            val token = galaxyToken.replace("ss-id=", "Bearer ")
            val postBody = moshi.adapter(SyncJobs::class.java).toJson(data)
                .toRequestBody("application/json".toMediaTypeOrNull())
            val resp = galaxyRequest { galaxyToken, deviceId ->
                service.sendEntity(
                    auth = galaxyToken,
                    deviceId = deviceId,
                    device = token,
                    entity = entity.orEmpty(),
                    body = postBody
                )
            }
            val body = resp.body()
            if (resp.isSuccessful && body != null) {
                body.forEach {
                    val status = it.status
                    val jobId = it.jobID
                    // Jobs with status 4 or without a job ID are not recorded; every other
                    // returned job becomes one GalaxyJobs row.
                    if (status != 4 && jobId != null) {
                        val url = serverUrl + "/services/sfa/sync/" + entity
                        val args = arrayOf(
                            jobId, it.entityName, it.entityID.orEmpty(), // Values from the response.
                            status, it.statusName, it.statusText.orEmpty(), // These could be empty.
                            it.statusDate.orEmpty(), it.createdDate.orEmpty(), url, // Url for sync
                            data.toString() // The posted data
                        )
                        val sql =
                            "insert into GalaxyJobs (JobID,EntityName,EntityID,Status,StatusName,StatusText,StatusDate,CreatedDate,Url,PostData) values (?,?,?,?,?,?,?,?,?,?)"
                        // Each row is inserted through its own runInConnection call, and the exec
                        // result is not checked.
                        dbm.runInConnection { db ->
                            db.exec(sql, *args)
                        }
                    }
                }
                return Result.success()
            }
            // Reached when the call failed or returned no body; the HTTP code and message form the
            // text, with getError as the cause.
            Result.failure("${resp.code()} : ${resp.message()}", getError(resp))
        } catch (t: Throwable) {
            t.printStackTrace()
            Result.failure(t)
        }
    }

    /**
     * For each main-table row, every foreign table is queried for rows whose field is among the
     * referenceField values of all rows matching the filter. That array is stored in the row under
     * the foreign table name. So 3 rows and 2 foreign tables run 6 extra queries, and every row
     * receives the same arrays. The filter is pasted in as raw SQL.
     */
    suspend fun loadDataAsJson(
        tableName: String?,
        filter: String?,
        foreignTables: Map<String, ForeignKeyInfo>,
    ): Result<JSONArray> =
        dbm.runInConnection { connection ->
            val result =
                connection.loadJsonData("SELECT * FROM $tableName WHERE $filter")

            for (i in 0..<result.length()) {
                val item = result.get(i) as JSONObject
                for ((foreignTable, foreignKey) in foreignTables) {
                    val foreignTableData =
                        connection.loadJsonData(
                            "SELECT * FROM $foreignTable WHERE ${foreignKey.field} in (SELECT ${foreignKey.referenceField} FROM $tableName WHERE $filter) "
                        )
                    item.put(foreignTable, foreignTableData)
                }
            }
            Result.success(result)
        }

    /**
     * Turns each cursor row into an object keyed by column name, in cursor order. An empty result
     * gives an empty array.
     */
    private suspend fun Database.loadJsonData(query: String): JSONArray {
        val resultList = JSONArray()
        val cursor = query(query).getOrThrow
        // use closes the cursor even if reading a value throws.
        cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    val rowJson = JSONObject()
                    cursor.columnNames.forEach { colName ->
                        val value = cursor.getAny(colName)
                        // JSONObject.NULL keeps the key present for null columns, since org.json
                        // drops a key when it is given a plain null.
                        rowJson.put(colName, value ?: JSONObject.NULL)
                    }
                    resultList.put(rowJson)
                } while (cursor.moveToNext())
            }
        }
        return resultList
    }

    /**
     * Table and key are inserted as identifiers, while id is bound as a parameter. Every row whose
     * key equals id gets Submitted = 1.
     */
    suspend fun setSubmitted(table: String?, key: String?, id: String?): Result<Unit> =
        dbm.runInConnection { db ->
            db.exec("UPDATE $table SET Submitted = 1 WHERE $key = ?", id)
        }

    suspend fun getCustomerInfo(tin: String?): Result<TinInfoData> {
        return try {
            val resp = galaxyRequest { token, deviceId -> service.getCustomerInfo(token, deviceId, tin) }
            val res = resp.body()
            // Today is formatted and parsed back so both dates carry no time of day. An endDate
            // equal to today is therefore not expired; only earlier ones are.
            val today = Date().toString("yyyy-MM-dd")
            val expDate = res?.endDate?.toDate("yyyy-MM-dd")
            val todayDate = today.toDate("yyyy-MM-dd")
            val expired = expDate != null && expDate < todayDate
            // Built before the status check; a null response gives active = false and null fields,
            // but the object is only returned on success.
            val data = TinInfoData(
                res?.active == true,
                res?.distinctiveTitle,
                res?.fax,
                res?.name,
                res?.phone,
                res?.postalCode,
                res?.profession,
                res?.professionId,
                res?.region,
                res?.street,
                res?.streetNumber,
                res?.taxOfficeCode,
                res?.taxOfficeId,
                res?.tin,
                res?.endDate,
                expired
            )

            if (resp.isSuccessful && res != null) {
                Result.success(data)
            } else if (resp.isSuccessful && res == null) {
                Result.failure("Empty body received")
            } else {
                // The message is expected to hold a JSON object between its first '[' and the
                // following ']', and that object's MessageDescription becomes the failure text.
                // Any parse error is caught below.
                val errorJson = JSONObject(resp.errorBody()?.string())
                val responseStatus = errorJson.getJSONObject("ResponseStatus")
                val errMessage = responseStatus.getString("Message")
                    .substringAfter('[')
                    .substringBefore(']')
                val message = JSONObject(errMessage).getString("MessageDescription")
                Result.failure(message)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getTaxOfficeId(taxOfficeCode: String?): Result<String> = try {
        // Quotes are doubled so the value stays inside the SQL literal
        val code = taxOfficeCode?.replace("'", "''")
        val sql = "SELECT TaxOfficeId FROM TaxOffices WHERE Code = '$code'"
        // No matching row yields "", and a non-string scalar fails the cast, which the catch
        // returns as a failure.
        val taxOfficeId = loadScalar(sql).getOrThrow as String?
        Result.success(taxOfficeId ?: "")
    } catch (t: Throwable) {
        Result.failure(t)
    }

    suspend fun getProfessionId(professionDescription: String?): Result<String> = try {
        // Quotes are doubled so the value stays inside the SQL literal
        val description = professionDescription?.replace("'", "''")
        // Wildcards on both sides match any description containing the text, and loadScalar
        // returns a single value from the matches.
        val sql = "SELECT ProfessionId FROM Professions WHERE Description like '%$description%'"
        val professionId = loadScalar(sql).getOrThrow as String?
        Result.success(professionId ?: "")
    } catch (t: Throwable) {
        Result.failure(t)
    }

    /**
     * withResult wraps the module call into a Result; a null ID is passed as "".
     */
    suspend fun getActivityStatuses(activityId: String?): Result<List<ActivityStatusData>> = withResult {
        appointmentModule.getActivityStatuses(activityId.orEmpty())
    }

    suspend fun setStatus(activityId: String?, status: ActivityStatusData, location: Location?): Result<Unit> =
        withResult {
            // Only the status's id and classId are forwarded, with the optional location.
            appointmentModule.setStatus(activityId.orEmpty(), status.id, status.classId, location)
        }
}
