/*
 * Gathers config files from the app's bundled assets under two folders, packs them into a zip with
 * a small version record, and uploads a zip as multipart form data. getConfigFiles yields the
 * asset paths that zipConfigFiles opens, and sendFile uploads a file looked up by name through the
 * same cfm that zipConfigFiles writes to. Each public method catches any Throwable and returns it
 * as a failed Result instead of throwing.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class UploadServiceRepository(app: Application, dbm: DBManager, fm: FileManager,
        private val cfm: FileManager, prefs: IPreferences, client: IClient)
    : AppRepository(app, dbm, fm, prefs, client, BTManager(app)) {

    suspend fun getConfigFiles(): Result<List<String>> = try {
        val files = withContext(Dispatchers.IO) {
            // Paths keep their folder prefix, e.g. "anew/sub/a.json", so they can be passed
            // straight to assets.open when zipping.
            listAssetFiles("anew") + listAssetFiles("port")
        }
        Result.success(files)
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun zipConfigFiles(files: List<String>, zipFileName: String, progress: ((Int) -> Unit)?): Result<Unit> = try {
        val zippedFile = cfm.getFile(zipFileName).getOrThrow
        zippedFile.parentFile.mkdirs()
        if (zippedFile.exists()) zippedFile.delete()
        val appVersion = prefs.appVersion
        // A missing custom version is written as 0 in info.json.
        val custom = prefs.customVersion ?: 0
        val fileCount = files.size
        withContext(Dispatchers.IO) {
            // Progress is reported before each file, so with 4 files the callback gets 0, 25, 50
            // and 75 but never 100, and only the returned success marks completion.
            ZipOutputStream(FileOutputStream(zippedFile)).use { zos ->
                files.forEachIndexed { i, f ->
                    progress?.invoke(i * 100 / fileCount)
                    app.assets.open(f).use { fis ->
                        val bytes = fis.readBytes()
                        // Each entry is named by its full asset path, so the folder layout is kept
                        // inside the zip.
                        writeZipEntry(zos, f, bytes)
                    }
                }
                // add version and customVersion
                val info = "{ \"version\":${appVersion}, \"customVersion\":${custom}}"
                        .toByteArray()
                writeZipEntry(zos, "info.json", info)
                // Adds an entry with no content whose name is the app version itself, e.g. "57"
                // for version 57.
                writeZipEntry(zos, appVersion.toString(), "".toByteArray())
            }
        }
        Result.success()
    } catch (e: Throwable) {
        Result.failure(e)
    }

    private fun writeZipEntry(zos: ZipOutputStream, entry: String, bytes: ByteArray) {
        zos.putNextEntry(ZipEntry(entry))
        zos.write(bytes)
        zos.closeEntry()
    }

    // Names without a '.' are treated as folders and listed recursively
    private fun listAssetFiles(path: String): List<String> {
        // Listing a plain file gives an empty array, so a dotless name that is really a file adds
        // nothing.
        app.assets.list(path)?.let { list ->
            val files = arrayListOf<String>()
            list.forEach {
                val file = path + File.separator + it
                // Only the presence of a dot decides file versus folder.
                if (it.contains('.'))
                    files.add(file)
                else
                    files.addAll(listAssetFiles(file))
            }
            return files
        }
        return emptyList()
    }

    suspend fun sendFile(file: String): Result<Unit> = try {
        withContext(Dispatchers.IO) {
            // If the file cannot be resolved, getOrThrow throws and the outer catch returns it as
            // a failure.
            val body = cfm.getFile(file).getOrThrow.asRequestBody(
                    "application/zip".toMediaTypeOrNull())

            val requestData = MultipartBody.Part.createFormData("configs", file, body)
            val response = galaxyRequest(false) { token, device -> service.sendDeviceConfigs(token, device, requestData) }
            if (response.isSuccessful)
                Result.success()
            else
                Result.failure("${response.code()} : ${response.message()}", getError(response))
        }
    } catch (e: Throwable) {
        Result.failure(e)
    }

}
