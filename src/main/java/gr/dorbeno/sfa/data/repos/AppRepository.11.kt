package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.content.res.Configuration
import android.database.Cursor
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.commands.appcommands.BatchCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.entities.DeviceInfo
import gr.dorbeno.sfa.data.api.entities.PostResponse
import gr.dorbeno.sfa.data.api.entities.PostResponseError
import gr.dorbeno.sfa.data.db.DBInfo
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.SuspendCursor
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.DeviceState
import gr.dorbeno.sfa.utils.moshi
import gr.dorbeno.sfa.utils.stackTraceString
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.log.LogCat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

abstract class AppRepository(private val app: Application,
                             private val dbm: DBManager,
                             protected val prefs: IPreferences,
                             internal val dispatchers: IDispatchers) {
    protected fun isAppInstalled(@Suppress("SameParameterValue") packageName: String): Boolean {
        return try {
            app.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Throwable) {
            // runBlocking is used because this function is not suspending. It blocks the caller
            // until the error is logged.
            runBlocking { logError(e) }
            false
        }
    }

    protected suspend fun doLogin(userName: String, password: String, tfa: Boolean? = null, bearer: String? = null): String {
        return withContext(dispatchers.IO) {
            var token: String = ""
            tryCatch {
                sfdcRps.doLogin(userName, password, tfa ?: false, bearer)
            }.then { response ->
                extractGalaxyToken(response)//save new galaxy token
                // A missing body or a missing token gives "", and so does any failure caught by
                // onError.
                token = response.body()?.bearerToken ?: ""
            }.onError { e ->
                logError(e)
            }
            token
        }
    }

    protected fun extractGalaxyToken(response: Response<*>) {
        tryIgnored {
            //extract galaxy-ss cookie
            val strings = response.headers().values("Set-Cookie")
            // Only the first cookie starting with "ss-id" is stored, and its timestamp is what
            // tokenWillExpire measures against.
            val cookie = strings.firstOrNull { str -> str.startsWith("ss-id") }
            val timestamp = System.currentTimeMillis()
            if (cookie != null) {
                prefs.galaxyToken = cookie
                prefs.cookieTimestamp = timestamp
                LogCat.log { "Galaxy token has been extracted." }
            }

            val deviceInfo = strings.firstOrNull { str -> str.startsWith("device-info") }
            if (deviceInfo != null) {
                val jsonAdapter = moshi.adapter(DeviceInfo::class.java)
                // The JSON is cut from the first "{" to the first "}", so a nested object would be
                // truncated. With no "{", substring throws, and tryIgnored swallows it, leaving
                // the stored device name unchanged.
                val start = deviceInfo.indexOf("{")
                val end = deviceInfo.indexOf("}") + 1
                val json = deviceInfo.substring(start, end)
                val deviceInfoTuple = jsonAdapter.fromJson(json)
                val deviceName = deviceInfoTuple?.name.orEmpty()
                prefs.deviceName = deviceName
            }
        }
    }

    suspend fun <T> galaxyRequest(withRetry: Boolean = true, request: suspend (token: String, time: String) -> Response<T>): Response<T> {
        return withContext(dispatchers.IO) {
            // The retry re-reads the token and device name from prefs, so a value stored between
            // the two calls is used by the second attempt. Only one retry is made, and the second
            // response is returned even if it also failed.
            val response = request(prefs.galaxyToken, prefs.deviceName)
            // repeat the request once when it was not accepted
            if (withRetry && !response.isSuccessful) request(prefs.galaxyToken, prefs.deviceName) else response
        }
    }

    protected fun calculateSize(response: Response<*>, body: ResponseBody): Long {
        val headers = response.headers()
        // The header name is matched case-insensitively. A missing, non-numeric or non-positive
        // value falls back to the body's own length, which may be -1 when unknown.
        val originalLength = headers.firstOrNull { it.first.equals("X-Original-Content-Length", true) }?.second?.toLongOrNull()
        return if (originalLength != null && originalLength > 0L) originalLength else body.contentLength()
    }

    protected fun getData(cursor: Cursor, index: Int): Any? {
        val it = cursor.getType(index)
        return when (it) {
            Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
            // Integer columns are read with getInt, so values outside the Int range are truncated.
            // Blob and null columns give null.
            Cursor.FIELD_TYPE_INTEGER -> cursor.getInt(index)
            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
            else -> null
        }
    }

    suspend fun getError(response: Response<*>): Throwable = withContext(Dispatchers.IO) {
        // The error body can be read only once, and reading it blocks, hence the IO dispatcher. If
        // it is empty, the HTTP status message is used.
        val text = response.errorBody()?.string() ?: ""
        Throwable("${response.code()}: ${text.ifEmpty { response.message() }}")
    }

    protected fun getError(json: String?): PostResponseError? {
        if (json == null) return null
        return try {
            val jsonAdapter = moshi.adapter(PostResponse::class.java)
            val postResponse = jsonAdapter.fromJson(json)
            // Errors nested as JSON inside message take precedence. If message is absent or fails
            // to parse, the top-level errors list is used instead.
            val errorList = postResponse?.message?.let {
                try {
                    getResponseErrorListAdapter().fromJson(it)
                } catch (e: Throwable) {
                    null
                }
            } ?: postResponse?.errors
            // The error with the smallest kind is returned. An empty list gives null.
            return errorList?.minByOrNull { it.kind }
        } catch (e: Throwable) {
            null
        }
    }

    protected suspend fun loadObjectFromCursor(cursor: SuspendCursor): JSONObject {
        return JSONObject().apply {
            for (i in 0 until cursor.columnCount) { //each row property
                val name: String = cursor.getColumnName(i)
                val value = cursor.getAny(i)
                this.put(name, value)
            }
        }
    }

    fun getMonthName(month: String): String? {
        // A non-numeric month throws NumberFormatException. Only an out-of-range number gives
        // null.
        val monthNumber = month.toInt()
        return if (1 <= monthNumber && 12 >= monthNumber) {
            val cal = Calendar.getInstance()
            cal.set(Calendar.MONTH, monthNumber - 1) //month - 1 because Calendar months start at 0
            cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
        } else null
    }

    suspend fun executeBatch(dbInfo: DBInfo = DBInfo("test.db", 27),
                             commands: List<BatchCommand.Action>,
                             action: ContextAction): Result<Unit> {
        // All commands run in one transaction, so a failing command should leave none of the batch
        // applied.
        return dbm.runInTransaction(dbInfo) { db ->
            for (command in commands) {
                command.execute(db, action)
            }
        }
    }

    protected suspend fun setPref(key: String, value: String): Result<Unit> = execute("INSERT OR REPLACE INTO Prefs(Key, Value) VALUES (?, ?)", arrayOf(key, value))

    /**
     * Single quotes are doubled so the key cannot end the SQL string literal.
     */
    protected suspend fun getPref(key: String): Result<String> = loadScalar("SELECT Value FROM Prefs WHERE Key = '${key.replace("'", "''")}'")

    private fun getDeviceState(): DeviceState {
        val isPortraitMode = app.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val isSmallTablet = app.resources.getBoolean(R.bool.isSmallTablet)
        return DeviceState(isPortraitMode, isSmallTablet)
    }

    private val tokenWillExpire: Boolean
        get() {
            // Token age in milliseconds. For example, 20 * 60 * 1000 = 1,200,000 ms, so a cookie
            // stored 21 minutes ago counts as about to expire.
            val diff = System.currentTimeMillis() - prefs.cookieTimestamp//20 minutes
            return diff > 20 * 60 * 1000
        }

    private suspend fun resolveError(error: Throwable?, depth: Int = 0, maxDepth: Int = 5): String {
        return withContext(dispatchers.default) {
            when {
                error == null -> ""
                // Recursion stops at maxDepth causes, so a cyclic cause chain cannot recurse
                // forever.
                depth == maxDepth -> ""
                else -> error.message + "\n" + error.stackTraceString() + "\n" +
                        resolveError(error.cause, depth + 1)
            }
        }
    }
}
