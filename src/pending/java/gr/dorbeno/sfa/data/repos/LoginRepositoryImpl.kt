/*
 * Handles the login-time setup of the app: it reads and writes login and setup preferences,
 * registers the device with the server, and installs the configuration archive. The suspend
 * methods return null on success and a user-facing message otherwise, and they turn exceptions
 * into messages instead of throwing them. The methods share their state through prefs.
 * downloadConfigurationVersion sets installedVersion to currentVersion once it has unpacked the
 * archive, and that is what lets hasConfigurationFiles return true.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.DeviceRegistrationData
import gr.dorbeno.sfa.data.api.entities.DeviceStatus
import gr.dorbeno.sfa.data.api.entities.PostError
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.tryTimes
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.moshi
import java.io.File
import java.util.UUID

/**
 * [LoginRepository] implementation. See [AppRepository] for more.
 */
class LoginRepositoryImpl(
    app: Application,
    dm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    client: IClient,
    dispatchers: IDispatchers,
) : AppRepository(app, dm, fm, prefs, client, dispatchers), LoginRepository {

    companion object {
        const val TAG = "LoginRepository"
        /**
         * With ".zip" appended, this names the bundled assets archive. Its version is read first,
         * and the archive is copied over the download when it is not older.
         */
        const val CONFIG_FILE_NAME = "DeviceConfigs"
    }

    override val lastUser: String
        get() = prefs.lastUser
    override val lastPassword: String?
        get() = prefs.lastPassword
    /**
     * Maps the raw value stored in preferences back to a DeviceStatus.
     */
    override val deviceRegistrationStatus: DeviceStatus
        get() = DeviceStatus.fromValue(prefs.deviceRegistrationStatus)
    override val hasShownWelcome: Boolean
        get() = prefs.hasShownWelcome

    override suspend fun login(userName: String, password: String): String? {
        return doLogin(userName, password)
    }

    override fun welcomeScreenFinished() {
        prefs.hasShownWelcome = true
    }

    override fun serverScreenFinished(url: String, port: String, extension: String) {
        prefs.serverIp = url
        prefs.serverPort = port
        prefs.serverExtension = extension
    }

    override fun hasConfigurationFiles(): Boolean {
        val fileCount = fm.getFileCount(prefs.configFileDirectory)
        // Files alone are not enough. A change of currentVersion makes this false until a new
        // download installs that version.
        return fileCount > 0 && prefs.installedVersion == prefs.currentVersion
    }

    override suspend fun registerDevice(
        userName: String,
        password: String,
        deviceName: String
    ): String? {
        // Null means only that the server already knows the device. A successful registration
        // still returns the inactive-device message and stores INACTIVE.
        return try {
            val firebaseKey = prefs.firebaseKey
            val resp = tryTimes {
                val deviceData = DeviceRegistrationData(
                    userName,
                    password,
                    prefs.deviceId,
                    deviceName,
                    firebaseKey
                )
                service.registerDevice(deviceData)
            }
            val postError: PostError? = try {
                resp.errorBody()?.string()?.let { errorJson ->
                    val emptyError = moshi.adapter(PostError::class.java).fromJson("{}")
                    return@let moshi.adapter(PostError::class.java)
                        .fromJson(errorJson)?.takeIf { it != emptyError } // Filter out errors that were not serialized properly
                }
            } catch (ignore: Exception) {
                // An unreadable or malformed error body also leaves postError null, which falls
                // through to the generic login error.
                null
            }

            when {
                resp.isSuccessful -> {
                    prefs.deviceRegistrationStatus = DeviceStatus.INACTIVE.value
                    getString(R.string.device_inactive)
                }
                resp.code() == 401 -> {
                    getString(R.string.invalid_user_name_or_password)
                }
                // The comparison ignores case. A 500 with "Device already exists" marks the device
                // REGISTERED and returns null, so it counts as success.
                resp.code() == 500 && postError?.response?.message?.equals("Device already exists", ignoreCase = true) == true -> {
                    prefs.deviceRegistrationStatus = DeviceStatus.REGISTERED.value
                    null
                }
                // Any other message from the server is shown to the user as it arrives.
                postError?.response?.message != null -> {
                    postError?.response?.message
                }
                else -> getString(R.string.error_login)
            }
        } catch (e: Exception) {
            e.message ?: getString(R.string.error_login)
        }
    }

    override suspend fun downloadConfigurationVersion(
        progressListener: ((Int) -> Unit)?,
    ): String? {

        // The temporal file to hold the downloaded bytes.
        val downloadPath = File(prefs.configFileDirectory, UUID.randomUUID().toString() + ".zipped")

        return try {
            progressListener?.invoke(0)

            val versionLink = prefs.currentVersion

            // The version is the first entry name that is an integer with no slash, backslash or
            // dot. For entries ["12", "cfg/a.xml"] the version is 12. An unreadable archive or no
            // such entry gives 0.
            var localFileInnerVersion: Int =
                fm.getZipFileContents("$CONFIG_FILE_NAME.zip", true).takeIf { !it.hasError }?.value
                    ?.firstOrNull { it.toIntOrNull() != null && !it.contains("\\") && !it.contains("/") && !it.contains(".") }
                    ?.toIntOrNull() ?: 0

            progressListener?.invoke(5)
            val response = galaxyRequest { downloadResponse(versionLink) } // Always try the server first.
            if (response.isSuccessful) {
                // Response is ok.
                (response.body() ?: return app.getString(R.string.empty_response_body)).use { body ->
                    progressListener?.invoke(10)

                    val totalBytes = calculateSize(response, body)
                    LogCat.log { "Calculated download size: $totalBytes" }

                    fm.saveStream(body.byteStream(), downloadPath.path, totalBytes) { savedBytes ->
                        if (totalBytes > 0) {
                            // Download progress spans 10 to 50. For example, with totalBytes 1000
                            // and savedBytes 500, this reports 10 + 20 = 30.
                            progressListener?.invoke(10 + (savedBytes * 40 / totalBytes).toInt())
                        }
                    }.takeIf { it.hasError }?.let {
                        // Returning inside use still closes the body, and finally removes the
                        // partial file.
                        return@downloadConfigurationVersion it.errorMessage // downloadPath will be deleted in finally.
                    }
                }
                progressListener?.invoke(50)

                // Defaulting to -1 keeps this below any local version (at least 0), so a download
                // without a version entry is always replaced by the bundled archive.
                val downloadedInnerVersion =
                    fm.getZipFileContents(downloadPath.path, false).takeIf { !it.hasError }?.value
                        ?.firstOrNull { it.toIntOrNull() != null && !it.contains("\\") && !it.contains("/") && !it.contains(".") }
                        ?.toIntOrNull() ?: -1

                // The bundled configuration is not older than the downloaded one, so it replaces the download.
                if (localFileInnerVersion >= downloadedInnerVersion) {
                    // Writes the bundled archive to downloadPath, so the unzip below unpacks it. A
                    // copy progress of 100 reports 60.
                    fm.copyFileFromAssets("$CONFIG_FILE_NAME.zip", downloadPath.path) { progress: Int ->
                        progressListener?.invoke(50 + progress / 10)
                    }.takeIf {
                        it.hasError
                    }?.error?.let {
                        throw it
                    }
                }

                progressListener?.invoke(60)

                // Entries whose names are three or more digits are removed only now, once the new
                // archive is at hand, before it is unpacked into the same directory.
                fm.deleteFiles("""\d{3,}""", prefs.configFileDirectory)

                // Unpacks into configFileDirectory, the parent of the temporary file. A progress
                // of 50 reports 60 + 20 = 80.
                fm.unzipFile(downloadPath.path, downloadPath.parent) { progress ->
                    progressListener?.invoke(60 + progress * 40 / 100)
                }.takeIf {
                    it.hasError
                }?.error?.let {
                    throw it
                }

                // Recording the installed version here, after a successful unzip, is what makes
                // hasConfigurationFiles pass.
                prefs.installedVersion = prefs.currentVersion

                return null // No error.
            } else {

                // Response was not 2xx
                return response.message()
            }
        } catch (e: Throwable) {
            // Also catches the errors rethrown from the copy and unzip steps.
            return e.message ?: getString(R.string.error_unzipping)
        } finally {
            // Runs on every exit path, success included, because only the unpacked files are kept.
            tryIgnored { downloadPath.delete() }
        }

    }
}
