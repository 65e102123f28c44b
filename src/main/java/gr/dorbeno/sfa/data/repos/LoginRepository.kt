/*
 * Runs the login-time flow over preferences, the remote service, files and the database. It stores
 * credentials and server settings in prefs, and maps the service's answers onto small outcome
 * types: login replies become two-factor states, device registration becomes an error string or
 * null, and customization response codes become CustomizationCheckResult values. Exceptions are
 * mostly caught and returned as Result failures or message strings. Preferences tie calls
 * together: checkCustomVersion sets the flag read by needsToLogin, and startMigration advances
 * migratedTo, which needsMigration reads.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.os.Build
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.DeviceRegistrationData
import gr.dorbeno.sfa.data.api.entities.DeviceStatus
import gr.dorbeno.sfa.data.api.entities.PostError
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.Migration
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.CustomizationCheckResult
import gr.dorbeno.sfa.data.repos.entities.TFALogin
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.moshi
import gr.dorbeno.sfa.utils.nullWhenBlank
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.tryTimes
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import kotlin.math.max

class LoginRepository(app: Application, dm: DBManager, fm: FileManager, prefs: IPreferences, client: IClient, btm: BTManager) :
    AppRepository(app, dm, fm, prefs, client, btm) {

    /**
     * Built lazily on first use and then shared by needsMigration, startMigration and
     * setIgnoreMigration, so ignore() acts on the same instance later migration calls use.
     */
    private val migration: Migration by lazy {
        Migration(dbm)
    }

    val lastPassword: String
        get() = prefs.lastPassword

    val lastUser: String
        get() = prefs.lastUser

    val deviceRegistrationStatus: DeviceStatus
        get() {
            val status = prefs.deviceRegistrationStatus
            return DeviceStatus.fromValue(status)
        }

    val deviceModel: String?
        get() = tryIgnored { Build.MODEL }

    /**
     * Stays true until checkCustomVersion records a 200 or 404 response, and becomes true again
     * after resetCustomizations.
     */
    val needsToLogin: Boolean
        get() {
            return !prefs.hasCheckedCustomizations
        }

    fun hasShownWelcome(): Boolean {
        // runBlocking holds the calling thread until the preference read completes, so calling
        // this from the main thread stalls it.
        return runBlocking {
            val result = getPref(PREF_WELCOME)
            // When the preference can't be read, treat the welcome screen as already shown
            if (result.hasError) return@runBlocking true
            // A missing value counts as "0", so only the exact "1" written by
            // welcomeScreenFinished gives true.
            val flag = result.orNull ?: "0"
            flag == "1"
        }
    }

    fun clearUserCredentials() {
        prefs.lastUser = ""
        prefs.lastPassword = ""
    }

    /**
     * doLogin's reply is matched exactly and case-sensitively: null means no second factor, two
     * marker strings select a two-factor mode, and any other text becomes the failure message (for
     * example "Bad password" gives a failure carrying that text). Exceptions from doLogin are not
     * caught here.
     */
    suspend fun login(userName: String, password: String, tfa: Boolean?, bearer: String? = null): Result<TFALogin> {
        val serverResponse: String? = doLogin(userName, password, tfa, bearer)
        return when(serverResponse) {
            null -> {
                Result.success(TFALogin.TFANotRequired)
            }
            "TFARequired-WithAuthenticator" -> {
                Result.success(TFALogin.TFARequiredWithAuthenticator)
            }
            "TFARequired" -> {
                Result.success(TFALogin.TFARequired)
            }
            else -> {
                Result.failure(serverResponse)
            }
        }
    }

    suspend fun tfaValidation(userName: String, password: String, vCode: String): Result<String> {
        // The validation work runs on the IO dispatcher.
        return withContext(dispatchers.IO, LoginRepositoryTfaValidationClosure2(this, userName, password, vCode))
    }

    fun welcomeScreenFinished() {
        runBlocking {
            setPref(PREF_WELCOME, "1")
        }
    }

    fun saveServerInfo(url: String, port: String, extension: String) {
        prefs.serverIp = url
        prefs.serverPort = port
        prefs.serverExtension = extension
    }

    /**
     * Returns null only when the server answers 500 with a "Device already exists" message; every
     * other outcome returns a message for display. A successful response still returns text
     * because it only marks the device INACTIVE.
     */
    suspend fun registerDevice(userName: String, password: String, deviceName: String): String? {
        try {
            val firebaseKey = prefs.firebaseKey

            val response = tryTimes {
                // The registration data is built inside the tryTimes block, so prefs.deviceId is
                // read again on each attempt while firebaseKey is read once beforehand.
                val regData = DeviceRegistrationData(
                    userName,
                    password,
                    prefs.deviceId,
                    deviceName,
                    firebaseKey
                )
                service.registerDevice(regData)
            }

            fun getPostErrorOrNull(): PostError? {
                return try {
                    val json = response.errorBody()?.string()
                    if (json == null) {
                        null
                    } else {
                        // Parsing "{}" gives a PostError with only default values; a body that
                        // parses equal to it carried no recognized fields, so it is treated as no
                        // error. Parse failures also yield null.
                        val defaultError = moshi.adapter(PostError::class.java).fromJson("{}")
                        val remoteError = moshi.adapter(PostError::class.java).fromJson(json)
                        if (defaultError == remoteError) null else remoteError
                    }
                } catch (ex: Exception) {
                    null
                }
            }

            val postError = getPostErrorOrNull()

            // The order of the branches matters: success is checked first, then 401, then the
            // existing-device case (message compared ignoring case), then the fallback chain.
            val error = when {
                response.isSuccessful -> {
                    prefs.deviceRegistrationStatus = DeviceStatus.INACTIVE.value
                    getString("Η συσκευή δεν είναι ενεργή.\nΠαρακαλώ επικοινωνήστε με τον διαχειριστή σας")
                }
                response.code() == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    getString("Λάθος κωδικός ή όνομα χρήστη")
                }
                (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) && (postError != null) && (postError.response?.message.equals("Device already exists", true)) -> {
                    // The server already knows this device, consider it registered
                    prefs.deviceRegistrationStatus = DeviceStatus.REGISTERED.value
                    null
                }
                else -> {
                    // For example, code 503 with message "Service Unavailable" gives "503 Service
                    // Unavailable", which is shown only when the body had no PostError message.
                    val httpError = "${response.code()} ${response.message()}".nullWhenBlank()

                    // If there is a postError, lets show that
                    postError?.response?.message
                        ?: httpError // Else lets show a server http error
                        ?: getString("Άγνωστο λάθος κατά τη σύνδεση") // Else show the generic error
                }
            }
            return error
        } catch (ex: Exception) {
            // Exceptions, including those escaping tryTimes, are reported by their message, or by
            // the generic text when the message is null.
            return ex.message ?: getString("Άγνωστο λάθος κατά τη σύνδεση")
        }
    }

    @Suppress("UNREACHABLE_CODE")
    suspend fun checkCustomVersion(): Result<CustomizationCheckResult> {
        return try {
            // A null custom version is sent to the service as 0.
            val version = prefs.customVersion
            val appVersion = prefs.appVersion
            val response = galaxyRequest { token, device ->
                service.checkCustomizations(
                    token,
                    device,
                    appVersion,
                    version ?: 0
                )
            }

            val code = response.code()
            LogCat.log(LoginRepositoryCheckCustomVersionClosure2(code))
            // Codes 200 and 404 both mark customizations as checked, so needsToLogin turns false.
            // Codes 202, 204 and 206 leave the flag untouched, so the check runs again next time.
            // Any other code fails with text such as "500 : Server Error" together with getError's
            // result.
            return when (code) {
                200 -> {
                    prefs.hasCheckedCustomizations = true
                    Result.success(CustomizationCheckResult.NoNewCustomizations)
                }
                202 -> Result.success(CustomizationCheckResult.NewAppVersion)
                204 -> Result.success(CustomizationCheckResult.UpdateNeeded)
                206 -> Result.success(CustomizationCheckResult.ServerNeedsConfig)
                404 -> {
                    prefs.hasCheckedCustomizations = true
                    Result.success(CustomizationCheckResult.NoNewCustomizations)
                }
                else -> {
                    Result.failure("${response.code()} : ${response.message()}", getError(response))
                }
            }
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    suspend fun loadUserImage(): Result<ByteArray> {
        return try {
            val result = loadByteArray(SQL_GET_USER_IMAGE, arrayOf())
            // The query takes no arguments; an error from loadByteArray is passed through as the
            // failure.
            if (result.hasError) {
                Result.failure(result.error)
            } else {
                Result.success(result.value)
            }
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    fun resetCustomizations() {
        // Clearing the flag makes needsToLogin true again, and the zero version is what the next
        // checkCustomVersion sends.
        prefs.hasCheckedCustomizations = false
        prefs.customVersion = 0
    }

    suspend fun deleteCustomizationLeftovers() {
        fm.deleteCustomFile()
        fm.deleteCustomizationFolder(prefs.configFileDirectory)
    }

    val dictionaryLoaded: Boolean
        get() = Localization.isLoaded()

    suspend fun loadDictionary(progress: (Int) -> Unit): Result<Unit> {
        // The language preference picks the file, for example language "en" gives
        // "localization/dictionary.en".
        val file = "localization/dictionary.${prefs.language}"
        try {
            val (source, path) = getConfigurationFilePath(file).getOrThrow
            val data = fm.loadFileData(path, source, true).getOrThrow
            Localization.load(
                data,
                progress
            )
            return Result.success()
        } catch (t: Throwable) {
            // A missing dictionary file is not an error
            if (t.message.equals("Το αρχείο $file δεν βρέθηκε", ignoreCase = true)) {
                return Result.success()
            }
            return Result.failure(t)
        }
    }

    fun setIgnoreDictionaryLoad() {
        Localization.ignoreDictionaryLoad()
    }

    fun needsMigration(): Boolean {
        val current = currentSchemaVersion()
        val last = lastSchemaVersion()
        val migratedTo = prefs.migratedTo
        // Migration starts from the higher of the stored schema version and migratedTo. For
        // example, last 3, migratedTo 5 and current 6 checks a migration from 5 to 6.
        return migration.needsMigration(max(last, migratedTo), current)
    }

    suspend fun startMigration(progress: (Int) -> Unit): Result<Unit> {

        val current = currentSchemaVersion()
        val last = lastSchemaVersion()
        val migratedTo = prefs.migratedTo

        return try {
            val result = migration.runMigration(
                max(last, migratedTo),
                current,
                progress
            )
            // migratedTo advances only on success, so a failed migration is retried later from the
            // same starting version.
            if (!result.hasError) {
                prefs.migratedTo = current
            }
            result
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    fun setIgnoreMigration() {
        migration.ignore()
    }

    companion object {
        const val TAG = "LoginRepository"
        private const val PREF_WELCOME = "hasShownWelcome"

        private const val SQL_GET_USER_IMAGE = "select Picture from user"
    }
}
