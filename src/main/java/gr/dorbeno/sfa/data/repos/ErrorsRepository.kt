/*
 * Reads and clears logged errors from the error database, and exports a named database file by
 * copying it into the Downloads folder. Every database access goes through dbm.runInConnection
 * with errorDbInfo. saveDBtoFile is the shared copy step: createDBFileUri turns its copy into a
 * shareable content Uri, and saveDB turns it into a message with the copy's path. Both callers
 * replace its failure text with their own.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.net.Uri
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.Result.Companion.failure
import gr.dorbeno.sfa.data.Result.Companion.success
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.file.FolderType
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.ErrorEntity
import gr.dorbeno.sfa.data.repos.entities.ErrorHeaderEntity
import gr.dorbeno.sfa.utils.log.LogCat
import java.io.File

class ErrorsRepository(app: Application, dm: DBManager, fm: FileManager, prefs: IPreferences,
                       client: IClient, btm: BTManager, dispatchers: IDispatchers) :
        AppRepository(app, dm, fm, prefs, client, btm, dispatchers) {

    /**
     * Being a getter, this reads the clock again on every access.
     */
    val currentTime get() = System.currentTimeMillis()

    suspend fun loadErrorList(start: Int, size: Int) : Result<List<ErrorHeaderEntity>> {
        val list = mutableListOf<ErrorHeaderEntity>()
        // The closure gets the paging values and an empty mutable list, and runs inside the
        // error-database connection.
        return dbm.runInConnection(errorDbInfo) { con -> ErrorsRepositoryLoadErrorListClosure2(size, start, list).invoke(con) }
    }

    suspend fun loadErrorDetailsById(id: String) = dbm.runInConnection(errorDbInfo) { con ->
        con.query("SELECT * FROM Errors WHERE gid=? limit 1", arrayOf(id)).getOrThrow.use {
            // A missing row becomes a failure result, not an exception.
            if (!it.moveToFirst()) {
                return@runInConnection failure("Error with id $id not found")
            }
            // A row without a readable gid throws instead, with a localized message. A null
            // message becomes an empty string.
            val gid = it.getUUID("gid") ?: throw Throwable(getString("Σφάλμα κατά τη φόρτωση σφάλματος %s", id))
            val timestamp = it.optLong("timestamp")
            val message = it.getString("message") ?: ""
            return@runInConnection success(ErrorEntity(gid, message, it.optString("stacktrace"), timestamp))
        }
    }

    suspend fun clearExceptions() = dbm.runInConnection(errorDbInfo) { con ->
        con.exec("delete from errors")
    }

    suspend fun createDBFileUri(dbName: String) : Result<Uri> {
        val saveRes = saveDBtoFile(dbName)
        if (saveRes.hasError) {
            LogCat.log { "Error on getting db file! " }
            return failure("Error on getting db file")
        }
        // The authority is the package name plus ".provider", so it has to match the provider the
        // app registers.
        val uriRes = fm.getUriForFile(app, app.packageName + ".provider", saveRes.value)
        if (uriRes.hasError) {
            return failure(uriRes.errorMessage)
        }
        return uriRes
    }

    suspend fun saveDBtoFile(dbName: String) : Result<File> {
        val downDir = File(fm.getFolder(FolderType.Downloads))
        val dbToSavePath = fm.getDatabaseFilePath(dbName)
        val dbToSave = File(dbToSavePath!!)
        // Writability is checked before the source exists, so an unwritable folder reports this
        // error even if the database is missing.
        if (!fm.canWrite(downDir)) {
            return failure("Couldn't create file!")
        }
        // The copy keeps the database's name, so repeated exports target the same path.
        val dbCopyFile = File(downDir, dbName)

        if (!fm.exists(dbToSave)) {
            return failure("File ${dbToSave.path} not found")
        }

        val res = fm.copyFile(dbToSave, dbCopyFile)
        return if(res.hasError) {
            failure("Error copying file ${dbToSave.path}")
        } else {
            success(dbCopyFile)
        }
    }

    suspend fun saveDB(dbName: String): Result<String> {
        val res = saveDBtoFile(dbName)
        if (res.hasError) {
            return failure("Database $dbName extraction has failed")
        }
        return success("Database was saved to ${res.value.absolutePath}")
    }

    companion object {
        const val TAG = "ErrorsRepository"
    }
}
