/*
 * Exposes app settings and runs the tasks of a settings screen. Most getters read through to prefs
 * on every access. The methods count custom files, copy the test.db database out to Downloads and
 * back in, clear config files, read on/off flags from the Configs table for the current company,
 * and prepare the bundled license PDF. File and database work runs on an IO dispatcher. Most
 * methods catch errors and return a Result, while the three Configs checks log the error and
 * answer false.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.DeviceStatus
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.file.FolderType
import gr.dorbeno.sfa.data.prefs.IPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SettingsRepository(
        app: Application, dm: DBManager, fm: FileManager, prefs: IPreferences, client: IClient, btm: BTManager, dispatchers: IDispatchers = AppDispatchers
) : AppPrintRepository(app, dm, fm, prefs, client, btm, dispatchers) {
    val language: String
        get() = prefs.language

    val customVersion: String
        get() = prefs.customVersion?.toString() ?: "-"

    val version: String
        get() = "4.47e.003(1462)"

    val inDebugMode: Boolean
        get() = false

    val theme: String
        get() = prefs.theme

    val printer: String
        get() = prefs.printer

    val printerType: String
        get() = prefs.printerType

    val deviceStatus: DeviceStatus
        get() = DeviceStatus.fromValue(prefs.deviceRegistrationStatus)

    val deviceName: String
        get() = prefs.deviceName

    val deviceId: String
        get() = prefs.deviceId

    suspend fun loadCommand(file: String): Result<AppCommand> {
        try {
            // A null command and any exception thrown while loading both end as a failed Result.
            val cmd = withContext(dispatchers.IO, SettingsRepositoryLoadCommandCmdClosure(file))
            return if (cmd != null) {
                Result.success(cmd)
            } else {
                Result.failure("Could not load command from $file")
            }
        } catch (t: Throwable) {
            return Result.failure(t)
        }
    }

    suspend fun getCustomFiles(): Result<Pair<Int, Int>> {
        try {
            val anewDir = File("${Environment.getExternalStorageDirectory()}/SFA/anew")
            val configDir = File(app.applicationContext.filesDir, prefs.configFileDirectory)
            val anewCount = getCountFiles(anewDir)
            val configCount = getCountFiles(configDir)

            // The pair holds the config count first and the anew count second, which is the
            // reverse of the order they are computed in.
            return Result.success(Pair(configCount, anewCount))
        } catch (t: Throwable) {
            return Result.failure("Error loading custom file info", t)
        }
    }

    // Counts the files under dir, descending into subfolders
    private suspend fun getCountFiles(dir: File): Int {
        var count = 0
        // The listing is read on the IO dispatcher. Directories add only the files inside them, so
        // a folder with 2 files and a subfolder holding 3 files counts 5.
        val files = withContext(dispatchers.IO, SettingsRepositoryGetCountFilesFilesClosure(dir))
        files.forEach {
            if (it.isDirectory) {
                count += getCountFiles(it)
            } else {
                count++
            }
        }
        return count
    }

    suspend fun exportDatabase(): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // When the database file is missing, the thrown Throwable is caught below and
                // returned as a failure.
                val inFile = fm.getDatabaseFile("test.db") ?: throw Throwable(getString("Σφάλμα κατά την ανάκτηση της βάσης δεδομένων"))
                val outFile = File(fm.getFolder(FolderType.Downloads), "test.db")
                val size = fm.copyFile(inFile, outFile)
                // Success requires the copied byte count to equal the source length, so a partial
                // copy is reported as a failure.
                if (size.value == inFile.length()) {
                    Result.success()
                } else {
                    Result.failure("An unexpected error occurred")
                }
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }
    }

    suspend fun importDatabase(path: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // Keep only the part of the path after the last ':'
                val inFile = File(path.substring(path.lastIndexOf(":") + 1, path.length))

                val outFile = app.getDatabasePath("test.db")
                val size = fm.copyFile(inFile, outFile)
                // getOrThrow throws when the copy itself failed, and the catch turns that into a
                // failure.
                if (size.getOrThrow == inFile.length()) {
                    Result.success()
                } else {
                    Result.failure("An unexpected error occurred")
                }
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }
    }

    suspend fun clearConfigFiles(): Result<Unit> {
        return withContext(Dispatchers.IO) {
            // The Result from deleteFolder is returned as is, with no catch around it here.
            return@withContext fm.deleteFolder(prefs.configFileDirectory)
        }
    }

    suspend fun enableDirectPost(): Boolean {
        try {
            // Without a company id the method answers false and runs no query.
            val id = companyId ?: return false
            val query = "select online from Configs where CompanyId = '${id}'"

            // Only an exact "1" enables the flag. Any other value, or a failed load, falls through
            // to false.
            return loadScalar(query).getOrThrow == "1"
        } catch (t: Throwable) {
            logError(t)
        }
        return false
    }

    /**
     * Follows the same pattern as enableDirectPost, but reads the onlineReceipts column.
     */
    suspend fun enableDirectPostReceipts(): Boolean {
        try {
            val id = companyId ?: return false
            val query = "select onlineReceipts from Configs where CompanyId = '${id}'"
            return loadScalar(query).getOrThrow == "1"
        } catch (t: Throwable) {
            logError(t)
        }
        return false
    }

    /**
     * Follows the same pattern, reading AutoSendFinDocs.
     */
    suspend fun enableAutoFinDocSend(): Boolean {
        try {
            val id = companyId ?: return false
            val query = "select AutoSendFinDocs from Configs where CompanyId = '${id}'"
            return loadScalar(query).getOrThrow == "1"
        } catch (t: Throwable) {
            logError(t)
        }
        return false
    }

    suspend fun loadLicenseUri(): Result<Uri> {
        return withContext(Dispatchers.IO) {
            try {
                app.assets.open("LICENSE_TERMS.pdf").use {
                    // FileProvider shares files, not assets, so the PDF is first copied into the
                    // cache directory. The authority string must match the provider declared for
                    // packageName.provider.
                    val tempFile = File(app.cacheDir, "license.pdf")
                    fm.saveStream(it, tempFile, -1).getOrThrow
                    Result.success(FileProvider.getUriForFile(app, "${app.packageName}.provider", tempFile))
                }
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }
    }

    suspend fun deleteCacheDir(): Result<Unit> {
        return try {
            withContext(dispatchers.IO) {
                val lstFiles: Array<File> = app.cacheDir.listFiles()
                lstFiles.forEach {
                    // Only files whose path ends in "pdf" are removed, and this includes the
                    // license.pdf written by loadLicenseUri. Subfolders are left alone.
                    if (it.isFile && it.absolutePath.endsWith("pdf")) {
                        it.delete()
                    }
                }
            }
            Result.success()
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }


    fun updateLanguage(language: String) {
        // The value is written straight to prefs, so the language getter returns it on its next
        // read.
        prefs.language = language
    }

    companion object {
        const val TAG = "SettingsRepository"
    }
}
