/*
 * Downloads a file from the remote service into storage handled by the separate `cfm` file
 * manager, reports progress percentages, and gives back a `Result` instead of throwing. The old
 * target file and the configuration folder are deleted first. The request is then checked for
 * success, and the response body is streamed to disk.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.utils.errors.MessageThrowable

class VersionServiceRepository(
    app: Application,
    dbm: DBManager,
    fm: FileManager,
    private val cfm: FileManager,
    prefs: IPreferences,
    client: IClient
) : AppRepository(app, dbm, fm, prefs, client, BTManager(app)) {

    suspend fun downloadVersion(file: String, progress: ((Int) -> Unit)?): Result<Unit> {
        return try {
            // Both deletions happen before the request, so a failed download leaves neither the
            // old file nor the old configuration folder behind.
            cfm.deleteFile(file)
            cfm.deleteFolder(prefs.configFileDirectory)
            val response = galaxyRequest { token, device ->
                service.downloadVersionFile(token, device, 1462)
            }
            // A non-successful response becomes a Throwable carrying the response message and the
            // error body, and the catch below wraps it.
            if (!response.isSuccessful) {
                val errorBody = getError(response)
                throw Throwable(response.message(), errorBody)
            }
            // `use` closes the body after saving. The `return` inside it ends the function, so
            // reaching the throw below means the body was null.
            response.body()?.use {
                progress?.invoke(0)
                val size = calculateSize(response, it)
                cfm.saveStream(it.byteStream(), file, size) { progPercentage: Int ->
                    progress?.invoke(progPercentage)
                }.getOrThrow
                return Result.success(Unit)
            }
            throw MessageThrowable("Η απάντηση του διακομιστή ήταν άδεια")
        } catch (throwable: Throwable) {
            return Result.failure(throwable)
        }
    }
}
