/*
 * Downloads a customization file from the service into cfm, then copies it into fm under the
 * configured directory. replaceCustomizationFile reads the file that downloadCustomizationFile
 * saved in cfm, so the download must come first. Both methods catch any thrown error and return it
 * as a failed Result.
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
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Repository for the update service: downloads customization files into [cfm]
 * and moves them into the configuration directory of the main file manager.
 */
class UpdateServiceRepository(
    app: Application,
    dbm: DBManager,
    fm: FileManager,
    private val cfm: FileManager,
    prefs: IPreferences,
    client: IClient
) : AppRepository(app, dbm, fm, prefs, client, BTManager(app)) {

    // ---------------------------------------------------------------- customization

    suspend fun downloadCustomizationFile(file: String, progress: ((Int) -> Unit)? = null): Result<Unit> {
        return try {
            // Removes any earlier download and cfm's config folder before saving the new file.
            cfm.deleteFile(file)
            cfm.deleteFolder(prefs.configFileDirectory)
            val version = prefs.appVersion
            galaxyRequest { token, device -> service.downloadCustomizationFile(token, device, version, file) }
                .let {
                    if (it.isSuccessful) {
                        // The body is closed by use once saved; a null body throws a message
                        // error, which the catch below returns as a failure.
                        it.body()?.use { body ->
                            progress?.invoke(0)
                            val size = calculateSize(it, body)

                            // Progress is reported as 0 first, then as percentages from
                            // saveStream; getOrThrow turns a failed save into an exception.
                            cfm.saveStream(body.byteStream(), file, size) { percent ->
                                progress?.invoke(percent)
                            }.getOrThrow
                        } ?: throw MessageThrowable("\u0397 \u03b1\u03c0\u03ac\u03bd\u03c4\u03b7\u03c3\u03b7 \u03c4\u03bf\u03c5 \u03b4\u03b9\u03b1\u03ba\u03bf\u03bc\u03b9\u03c3\u03c4\u03ae \u03ae\u03c4\u03b1\u03bd \u03ac\u03b4\u03b5\u03b9\u03b1")
                    } else {
                        // A response that is not successful fails with its message, and getError's
                        // result as the cause.
                        throw Throwable(it.message(), getError(it))
                    }
                }
            Result.success()
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun replaceCustomizationFile(file: String): Result<Unit> {
        return try {
            fm.deleteFile(file)
            val from = cfm.getFile(file).getOrThrow
            // Leading separators are trimmed, so "/a.json" resolves to configFileDirectory/a.json.
            val to = fm.getFile(prefs.configFileDirectory + File.separator + file.trimStart(File.separatorChar))
                .getOrThrow
            // Creates any missing parent folders so FileOutputStream can open the target.
            to.parentFile.mkdirs()
            val readBytes = FileInputStream(from).use { inputStream ->
                FileOutputStream(to).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            from.length().compareTo(readBytes)
            Result.success()
        } catch (e: Throwable) {
            Result.failure(e)
        } finally {
            // Deletes the downloaded copy whether or not the copy succeeded, so a failed replace
            // needs a fresh download.
            cfm.deleteFile(file)
        }
    }
}
