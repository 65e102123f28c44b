/*
 * Fetches a customization archive from the server, unpacks it into a staging folder under cfm, and
 * copies it into the same-named folder under fm. The calls must run in order:
 * downloadCustomizations writes the archive to the given file and returns the version parsed from
 * its name, extractCustomizations unzips that file into prefs.configFileDirectory under cfm, and
 * replaceCustomizations copies those staged files over. Each step reports errors as Result.failure
 * rather than throwing.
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
import gr.dorbeno.sfa.utils.log.LogCat
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadServiceRepository(
    app: Application,
    dbm: DBManager,
    fm: FileManager,
    private val cfm: FileManager,
    prefs: IPreferences,
    client: IClient,
) : AppRepository(
    app,
    dbm,
    fm,
    prefs,
    client,
    BTManager(app),
) {

    suspend fun downloadCustomizations(
        file: String,
        forcedDownload: Boolean = false,
        progress: ((Int) -> Unit)?,
    ): Result<Int> = try {

        // Clears any earlier archive and staged folder so the staging area holds only this
        // download.
        cfm.deleteFile(file)
        cfm.deleteFolder(prefs.configFileDirectory)

        val currentVersion = buildCurrentCustomVersion(forcedDownload)
        val appVersion = prefs.appVersion

        val response = galaxyRequest { token, device -> downloadCustomizationResponse(token, device, appVersion, currentVersion) }
        // A failed response is turned into an error carrying the server message, with the parsed
        // error as its cause.
        if (!response.isSuccessful) {
            throw Throwable(response.message(), getError(response))
        }

        // The file name is taken from the Content-Disposition header
        val filename = runCatching {
            // For a header like attachment; filename="3.7.zip"; the splits yield 3.7.zip. A value
            // without the filename marker throws on get(1), which runCatching turns into the error
            // below. A missing header gives an empty name instead, which fails at the version
            // parse.
            response.headers().firstOrNull { it.first.equals("content-disposition", ignoreCase = true) }
                ?.second
                ?.split("filename=\"")
                ?.get(1)
                ?.split("\";")
                ?.get(0)
                ?: ""
        }.getOrNull() ?: throw Throwable(getString("Δεν ήταν δυνατή η ανάκτηση του ονόματος αρχείου προσαρμογής"))

        LogCat.log { "Customization file: $filename" }

        // The file name has the form "<appVersion>.<customVersion>.zip"
            val version = filename
            .removePrefix("$appVersion.")
            .replace(".zip", "")
            .toIntOrNull() ?: throw MessageThrowable("Δεν ήταν δυνατή η ανάκτηση της έκδοσης προσαρμογής")

        val body = response.body() ?: throw MessageThrowable("Η απάντηση του διακομιστή ήταν άδεια")

        // use closes the body whether saving the stream succeeds or throws.
        body.use {
            progress?.invoke(0)
            val contentLength = calculateSize(response, body)
            val inputStream = body.byteStream()

            cfm.saveStream(
                inputStream, file, contentLength,
                { progress?.invoke(it) }
            ).getOrThrow

            Result.success(version)
        }

    } catch (t: Throwable) {
        Result.failure(t)
    }

    /**
     * A forced download reports version 0 instead of the stored one, and a missing stored version
     * also counts as 0.
     */
    fun buildCurrentCustomVersion(forcedDownload: Boolean): Int =
        if (forcedDownload) 0 else prefs.customVersion ?: 0


    suspend fun extractCustomizations(
        file: String,
        progress: ((Int) -> Unit)?,
    ): Result<Unit> = try {

        progress?.invoke(0)
        val configFileDirectory = prefs.configFileDirectory
        cfm.unzipFile(file, configFileDirectory) { progress?.invoke(it) }.getOrThrow
        Result.success()

    } catch (t: Throwable) {
        Result.failure(t)
    } finally {
        // The archive is deleted whether unzipping succeeded or not, so a failed extraction needs
        // a fresh download.
        cfm.deleteFile(file)
    }


    suspend fun replaceCustomizations(progress: ((Int) -> Unit)?): Result<Unit> =
        try {

            progress?.invoke(0)
            // getOrThrow stops here if the old folder can't be removed, before anything is copied.
            fm.deleteFolder(prefs.configFileDirectory).getOrThrow
            progress?.invoke(20)

            cfm.listFiles(prefs.configFileDirectory, true)
                .getOrThrow
                .also {
                    val fileCount = it.size
                    it.forEachIndexed { idx, file ->
                        progress?.invoke(idx * 80 / fileCount)
                        LogCat.log { "Copying customization file: ${file.path}" }
                        // Each staged file is written to the same relative path under fm, after
                        // any missing parent folders are created.
                        val targetFile = fm.getFile(cfm.getRelativePath(file)).getOrThrow
                        targetFile.parentFile.mkdirs()
                        val sourceInputStream = FileInputStream(file)
                        sourceInputStream.use { input ->
                            val targetOutputStream = FileOutputStream(targetFile)
                            targetOutputStream.use { output ->
                                val copied = input.copyTo(output)
                                file.length().compareTo(copied) == 0
                            }
                        }
                    }
                }

            Result.success()
        } catch (t: Throwable) {
            Result.failure(t)
        } finally {
            // The staging folder is removed on success and on failure, so a failed copy needs a
            // new download and extraction.
            cfm.deleteFolder(prefs.configFileDirectory)
        }

    /**
     * No other method here writes customVersion, so the version returned by downloadCustomizations
     * is kept only if it is passed to this method.
     */
    suspend fun setCustomsVersion(version: Int) = withContext(Dispatchers.IO) {
        prefs.customVersion = version
    }

}
