package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.DeviceUpdateFirebaseData
import gr.dorbeno.sfa.data.api.entities.RelatedDocument
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.stackTraceString
import java.util.Calendar
import kotlinx.coroutines.withContext

abstract class AppRepository(
        private val app: Application,
        protected val dbm: DBManager,
        protected val prefs: IPreferences,
        val dispatchers: IDispatchers
) {

    suspend fun logError(error: Throwable, message: String? = null, thrDepth: Int = 0): Map<String, String> {
        return withContext(dispatchers.default) {
            // Caller message comes first, then the throwable's own message, joined by CRLF; if
            // both are null or blank the text becomes "UNKNOWN ERROR", so it is never blank.
            val finalMessage = listOfNotNull(message, error.message).joinToString("\r\n")
                    .ifBlank { "UNKNOWN ERROR" }
            // Only the cause chain is resolved here, starting at thrDepth; the top-level trace
            // comes from error itself.
            val errMessage = resolveError(error.cause, thrDepth)
            val stackTrace = error.stackTraceString() + '\n' + errMessage

            val timestamp = Calendar.getInstance().time.time

            // warnings are not stored in the error database
            if (error !is MessageThrowable || !error.isWarning()) {
                // finalMessage is never blank after ifBlank, so this check always passes and every
                // non-warning error is stored.
                if (finalMessage.isNotBlank() || stackTrace.isNotBlank()) {
                    dbm.runInConnection(errorDbInfo) { db ->
                        db.execSQL(INSERT_ERROR_DB, arrayOf<Any>(finalMessage, stackTrace, timestamp))
                    }
                }
            }

            // Returned even when nothing was stored, so callers can report warnings too.
            mapOf("Message" to finalMessage, "Stacktrace" to stackTrace)
        }
    }

    fun logFirebaseEvent(eventName: String, bundle: Bundle?) {
        // With a null bundle the device and user fields are skipped and the event is logged
        // without parameters.
        bundle?.putString("DEVICE_NAME", prefs.deviceName.toString())
        bundle?.putString("DEVICE_ID", prefs.deviceId.toString())
        bundle?.putString("USER_NAME", prefs.user.toString())
        FirebaseAnalytics.getInstance(app.applicationContext)
                .logEvent(eventName, bundle)
    }


    suspend fun sendFirebaseKey(force: Boolean = false): Result<Unit> {
        try {
            val key = prefs.firebaseKey
            if (key.isBlank())
                return Result.failure("No key generated")
            // The stored key is compared with the one last acknowledged by the server, so an
            // unchanged key is sent again only when force is set.
            if (prefs.firebaseKeySent == key && !force)
                return Result.failure("No update needed")

            val response = galaxyRequest { apiKey, deviceKey ->
                service.sendFirebaseInstanceId(
                        apiKey,
                        DeviceUpdateFirebaseData(
                                deviceKey = deviceKey,
                                deviceName = prefs.deviceName,
                                firebaseInstanceId = key
                        )
                )
            }
            when {
                response.isSuccessful -> {
                    // Recorded only after a successful response, so a failed or thrown attempt
                    // leaves the old value and the next call retries.
                    prefs.firebaseKeySent = key
                    return Result.success()
                }
                else -> {
                    return Result.failure(getError(response))
                }
            }
        } catch (e: Throwable) {
            logError(e)
            return Result.failure(e)
        }
    }

    suspend fun fetchRelatedDocumentsAsList(id: String): Result<List<RelatedDocument>> {
        val list = mutableListOf<RelatedDocument>()
        try {
            val response = galaxyRequest { apiKey, deviceKey ->
                service.getRelatedDocuments(
                        apiKey, deviceKey, id)
            }
            when {
                response.isSuccessful -> {
                    // A successful response with an empty body throws here and is reported as the
                    // same generic failure as an HTTP error.
                    val result = response.body()!!
                    for (r in result) {
                        list.add(r)
                        LogCat.log { r.toString() }
                    }
                    return Result.success(list.toList())
                }
                else -> {
                    return Result.failure("error")
                }
            }
        } catch (e: Throwable) {
            return Result.failure("error")
        }
    }

}
