package gr.dorbeno.sfa.data.repos

import android.app.Application
import com.squareup.moshi.Types
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.auth.AuthManager
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.AppService
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.LoginCredentials
import gr.dorbeno.sfa.data.api.entities.PostError
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBInfo
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.utils.moshi
import gr.dorbeno.sfa.utils.tryTimes
import java.util.UUID

abstract class AppRepository(
    protected val app: Application,
    protected val dbm: DBManager,
    protected val fm: FileManager,
    protected val prefs: IPreferences,
    protected val client: IClient,
    protected val btm: BTManager,
    protected val dispatchers: IDispatchers = AppDispatchers
) {
    private val translator by lazy { Translator() }

    protected val errorDbInfo = DBInfo("errors.db", 2,
        { db -> db.execSQL(CREATE_ERROR_DB) },
        { _, _, _ -> })

    protected val service: AppService by lazy { client.service }

    private val responseErrorListAdapter by lazy {
        moshi.adapter<List<PostError>>(Types.newParameterizedType(List::class.java, PostError::class.java))
    }

    val galaxyToken: String
        get() = requireNotNull(prefs.galaxyToken) { "No token has been saved" }

    val serverIp get() = prefs.serverIp

    val port get() = prefs.serverPort

    val extension get() = prefs.serverExtension

    val serverUrl get() = prefs.serverUrl

    // Api

    suspend fun pingServer(): Boolean {
        return try {
            // Any status below 300 counts as reachable; an exception after the retries from
            // tryTimes is reported as unreachable rather than thrown.
            tryTimes { service.pingServer() }.code() < 300
        } catch (e: Exception) {
            false
        }
    }

    suspend fun refreshToken(force: Boolean = false): String? = try {
        when {
            // NO TOKEN SAVED: CLEAR CREDENTIALS AND RESTART
            prefs.galaxyToken == null -> {
                prefs.lastUser = ""
                prefs.lastPassword = ""
                restartApp(app)
                "RESTARTING APPLICATION"
            }
            // A token still far from expiry yields null unless force is set; callers treat null as
            // nothing to report.
            tokenWillExpire || force -> {
                // REFRESH TOKEN
                val lastUser = prefs.lastUser
                val lastPassword = prefs.lastPassword
                    // Both stored credentials must be non-blank to log in again; otherwise the
                    // error is reported and returned as the message.
                    if (lastUser.isNotBlank() && lastPassword.isNotBlank()) {
                        doLogin(lastUser, lastPassword)
                    } else {
                        AuthManager.reportError(Exception("NO CREDENTIALS"))
                        "NO CREDENTIALS"
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
                // Any failure, including one from login or restart, is returned as its message
                // rather than thrown.
                e.message ?: getString("Άγνωστο λάθος κατά τη σύνδεση")
            }

    suspend fun connectToProfile(id: UUID): Result<Unit> = try {
            val loginInfo = LoginCredentials(prefs.lastUser,
                prefs.lastPassword, prefs.deviceId,
                id.toString())
            val response = tryTimes { service.login(loginInfo) }
            // GET RESPONSE ERROR INFO
            val errorInfo = try {
                with (response) {
                    // An error body that parses to the same value as an empty JSON object counts
                    // as no error info, so the fallback message is used instead.
                    errorBody()?.string()?.let { json -> moshi.adapter(PostError::class.java).fromJson("{}").let { empty -> moshi.adapter(PostError::class.java).fromJson(json).takeIf { it != empty } } }
                }
            } catch (e: Exception) { null }
            when {
                response.isSuccessful -> {
                    // The token is taken from the successful response before success is returned,
                    // so callers can read galaxyToken right after.
                    extractGalaxyToken(response)
                    Result.success()
                }
                // 401, 403 and 404 get fixed messages; other failures use the server's message
                // when the body carried one.
                response.code() == 401 -> Result.failure(getString("Λάθος κωδικός ή όνομα χρήστη"))
                response.code() == 403 -> Result.failure(getString("Η συσκευή δεν είναι ενεργή.\nΠαρακαλώ επικοινωνήστε με τον διαχειριστή σας"))
                response.code() == 404 -> Result.failure(getString("Αδυναμία σύνδεσης με τον Server"))
                else -> Result.failure(errorInfo?.response?.message ?: getString("Άγνωστο λάθος κατά τη σύνδεση"))
            }
        } catch (e: Exception) {
            // Network or parsing exceptions become a failure Result, so this never throws an
            // Exception to the caller.
            Result.failure(e.message ?: getString("Άγνωστο λάθος κατά τη σύνδεση"))
    }


    companion object {
        const val TAG = "AppRepository"
        /**
         * Twenty minutes in milliseconds: 20 × 60 × 1000 = 1,200,000.
         */
        const val COOKIE_DURATION = 20 * 60 * 1000
        private const val UUID_VAR = "%UUID%"
        private const val VALUE_VAR = "%VALUE%"

        // SQL

        private const val CREATE_ERROR_DB = "CREATE TABLE errors(gid TEXT PRIMARY KEY NOT NULL,message TEXT,stacktrace TEXT,timestamp TEXT,category1 TEXT,category2 TEXT,category3 TEXT,category4 TEXT)"
        /**
         * max() over all Configs rows turns each flag on if any row enables it.
         */
        private const val SQL_LOAD_SHIFT_CONFIGS = "SELECT max(ShiftsEnabled) ShiftsEnabled, max(ShiftsDenyMultiple) ShiftsDenyMultiple, max(ShiftsMandatory) ShiftsMandatory FROM Configs"
        protected val INSERT_ERROR_DB = "INSERT INTO errors(`gid`,`message`,`stacktrace`,`timestamp`) VALUES (?,?,?,?)"
    }

}
