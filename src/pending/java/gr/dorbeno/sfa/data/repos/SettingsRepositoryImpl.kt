/*
 * Supplies settings data and maintenance actions on top of AppRepository. Read-only properties
 * pass through values from the injected preferences, or derive them from the file system and
 * system settings. Suspend functions clear, create, copy and restore the local database, manage
 * configuration files and expose the bundled licence PDF, returning Result values. Preference
 * changes flow through prefsListener into whichever callback was last given to
 * setOnPreferencesChanged. The listener is registered at construction, so dispose must be called
 * to unregister it and drop the callback.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.DeviceStatus
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.file.FolderType
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.utils.appparams.AppSettings
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.utils.log.LogCat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("BlockingMethodInNonBlockingContext")
class SettingsRepositoryImpl(
    app: Application,
    dm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    client: IClient,
    dispatchers: IDispatchers,
) :
    AppRepository(app, dm, fm, prefs, client, dispatchers),
    SettingsRepository {
        companion object {
            const val TAG = "SettingsRepository"
        }

        /**
         * Wraps the callback in one stable listener object, so the same instance can be registered
         * in init and unregistered in dispose; while no callback is set, changes are ignored.
         */
        private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { p, k ->
            mListener?.invoke(p, k)
        }

        init {
            prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        }

        override val theme: String
            get() = prefs.theme

        override val printer: String
            get() = prefs.printer

        override val printerType: String
            get() = prefs.printerType

        /**
         * Converts the stored registration status through DeviceStatus.fromValue on every read.
         */
        override val deviceStatus: DeviceStatus
            get() = DeviceStatus.fromValue(prefs.deviceRegistrationStatus)

        override val deviceName: String
            get() = prefs.deviceName

        override val deviceId: String
            get() = prefs.deviceId

        /**
         * Version, version code and debug flag are fixed values rather than read from the
         * installed package.
         */
        override val version: String
            get() = "2.38d.002(813)"

        override val versionCode: Int
            get() = 813

        override val inDebugMode: Boolean
            get() = false

        /**
         * True when the system developer-options setting is non-zero; the default of 0 makes a
         * missing setting read as false, and any exception also yields false.
         */
        override val inDevMode: Boolean
            get() = try {
                Settings.Secure.getInt(
                    app.contentResolver,
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                    0
                ) != 0
            } catch (e: Exception) {
                false
            }

        // The schema version is the name of the first all-digit entry (at least 3 characters) in the config folder
        override val schemaVersion: String
            get() = runCatching {
                prefs.useAssets
                val context = app.applicationContext
                val filesDir = context.filesDir
                // Scans only the top level of the config folder in app-private storage and takes
                // the first match in listing order; e.g. entries "12", "abc", "104" give "104",
                // since "12" is shorter than three characters. A missing folder or no match yields
                // "-".
                for (f in File(filesDir, prefs.configFileDirectory).listFiles()) {
                    if (f.name.matches("[0-9]+".toRegex()) && f.name.length >= 3) return@runCatching f.name
                }
                "-"
            }.getOrDefault("-")

        override val customFiles: String
            get() = runCatching {
                // Counts files recursively under SFA/anew on external storage; any failure, such
                // as a missing folder, yields "0".
                getCountFiles(File(Environment.getExternalStorageDirectory().toString() + "/SFA/anew"))
                    .toString()
            }.getOrDefault("0")

        /**
         * Recurses into subfolders and counts only non-directory entries, so empty folders add
         * nothing; e.g. two files plus a subfolder holding three files gives 5.
         */
        private fun getCountFiles(dir: File): Int {
            var count = 0
            val fileA = dir.listFiles()
            for (file in fileA) {
                if (file.isDirectory) count += getCountFiles(file)
                else count++
            }
            return count
        }

        /**
         * Removes Activities and Documents rows whose RecordStatus is -1 or 1 and keeps all
         * others. Documents are only touched after the Activities delete succeeds, the first
         * failure is returned, and use closes the connection on every return path.
         */
        override suspend fun clearTables(): Result<Unit> {
            val activities = "delete from Activities where RecordStatus = -1 or RecordStatus = 1"
            val documents = "delete from Documents where RecordStatus = -1 or RecordStatus = 1"

            val connection = dbm.openConnection()
            if (connection.hasError) return Result.failure(connection.error)

            connection.value.use { db ->
                val activitiesResult = db.exec(activities)
                if (activitiesResult.hasError) return activitiesResult

                val documentsResult = db.exec(documents)
                if (documentsResult.hasError) return documentsResult

                return Result.success()
            }
        }

        override suspend fun createDatabase(): Result<Unit> {
            return createEmptyDatabase()
        }

        override suspend fun copyDatabase(): Result<Unit> {
            return withContext(dispatchers.IO) {
                try {
                    // Overwrites the app database file test.db with the copy bundled in assets;
                    // any error, including a failed save rethrown from its Result, becomes a
                    // failure Result.
                    val dbFile = app.getDatabasePath("test.db")
                    LogCat.log(SettingsRepositoryImplCopyDatabaseClosure2x1)

                    app.assets.open("test.db").use {
                        val result = fm.saveStream(it, dbFile.path, -1L)
                        if (result.hasError) throw result.error
                        LogCat.log(SettingsRepositoryImplCopyDatabaseClosure2x2x1)
                    }
                    Result.success()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Result.failure(e)
                }
            }
        }

        override suspend fun restoreDatabase(path: String?): Result<Unit> {
            return withContext(dispatchers.IO) {
                runCatching {
                    // The database name is the text after the last slash and the source path is
                    // the text after the first colon; e.g. "primary:backup/sfa.db" gives name
                    // "sfa.db" and source "backup/sfa.db". A path without a colon throws and is
                    // returned as a failure.
                    val uri = path!!.split("/").toTypedArray()
                    val uri2 = path.split(":").toTypedArray()

                    val db: String = uri[uri.size - 1] // device
                    val dbPath: String = uri2[1] // backup

                    val target = File(dbPath)
                    val dest = app.getDatabasePath(db)

                    // Succeeds only when the value returned by copyFile equals the source file's
                    // length, so a short copy is reported as a failure.
                    fm.copyFile(target, dest).value.let {
                        if (it == target.length()) Result.success()
                        else Result.failure("An unexpected error occurred")
                    }
                }
                    .getOrElse {
                        it.printStackTrace()
                        Result.failure(it)
                    }
            }
        }

        /**
         * Holds a single callback; each call to setOnPreferencesChanged replaces the previous one.
         */
        internal var mListener: ((SharedPreferences, String) -> Unit)? = null
        override fun setOnPreferencesChanged(listener: (SharedPreferences, String) -> Unit) {
            mListener = listener
        }

        override suspend fun clearConfigFiles(): Result<Unit> {
            return withContext(dispatchers.IO) {
                // Returns the file manager's Result for deleting the configured config folder
                // unchanged.
                fm.deleteFolder(prefs.configFileDirectory)
            }
        }

        override fun restartApplication() {
            restartApp()
        }

        override suspend fun exportConfigs(targetFile: String?): Result<Unit> {
            // Zips the files of the app-private config folder into targetFile inside the public
            // Downloads folder; a blank Downloads path or an unreadable source listing fails
            // before anything is zipped.
            val exportPath = fm.getExternalStoragePublicDirectory(FolderType.Downloads)
            if (exportPath.isBlank()) return Result.failure("Error resolving target directory")

            val filesDir: File = SFA.context.filesDir
            val exportFolder = "${filesDir.path}/${AppSettings.instance().configFileDirectory}"
            val files = fm.listFiles(exportFolder)
                .getOrNull() ?: return Result.failure("Error resolving source directory files")
            val target = File(exportPath, targetFile)

            return fm.zipFilesTo(files, target)
        }

        override suspend fun loadLicenseUri(): Result<Uri> {
            return withContext(Dispatchers.IO) {
                try {
                    app.assets.open("LICENSE_TERMS.pdf")
                        .use { input ->
                            val tmpFile = File.createTempFile("licence.pdf", "",
                                app.cacheDir)
                            fm.saveStream(input, tmpFile, -1L).getOrThrow

                            Result.success(FileProvider.getUriForFile(app,
                                "${app.packageName}.provider", tmpFile))
                        }
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            }
        }

        /**
         * Undoes the registration made in init and clears the callback, so no further preference
         * events reach it.
         */
        override fun dispose() {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
            mListener = null
        }
    }
