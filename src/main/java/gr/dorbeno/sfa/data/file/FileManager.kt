/*
 * Wraps file work under a fixed root folder: saving and copying streams, deleting, listing,
 * opening and reading files, plus bitmap and content-URI helpers. Most relative names are resolved
 * with File(root, name), so each path argument is read against root. Blocking I/O in the suspend
 * methods runs on Dispatchers.IO, and most methods report errors through Result.failure instead of
 * throwing. A few methods differ: deleteFiles(regex) returns an error message or null, and the
 * exists and path helpers return plain values.
 */
package gr.dorbeno.sfa.data.file

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.log.LogCat
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FilenameFilter
import java.io.InputStream
import java.io.InputStreamReader
import java.math.BigInteger
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileManager(context: Context, internal val root: File) {

    /**
     * Keeps the application context, so the manager does not hold on to a shorter-lived context
     * that was passed in.
     */
    val context: Context = context.applicationContext

    /**
     * Created on first use, so only the error paths that need a translated message build it.
     */
    private val translator: Translator by lazy {
        TranslatorProvider()
    }

    /**
     * Resolves fileName against root and delegates to the File overload, which does the copying
     * and progress reporting.
     */
    suspend fun saveStream(stream: InputStream, fileName: String, total: Long = -1, progressListener: (suspend (Int) -> Unit)? = null): Result<Long> {
        val file = File(root, fileName)
        LogCat.log { "${file.absolutePath} #this main path!!!#" }
        return saveStream(stream, file, total, progressListener)
    }

    fun canWrite(file: File): Boolean {
        return file.canWrite()
    }

    fun exists(file: File): Boolean {
        return file.exists()
    }

    /**
     * Copies stream into file in BUFFER-sized chunks and returns the byte count. The read and
     * write calls each run on Dispatchers.IO, while the progress callback runs in the caller's
     * context. The caller still owns stream; only the output stream is closed here.
     */
    suspend fun saveStream(stream: InputStream, file: File, total: Long = -1, progressListener: (suspend (Int) -> Unit)? = null): Result<Long> {
        var cnt = 0L
        return try {
            withContext(Dispatchers.IO) {
                FileManagerSaveStreamClosure4(file)(this)
            }
            // An unknown total (zero or negative) gets a single -1 callback, so the listener can
            // show indeterminate progress.
            if (total <= 0) progressListener?.invoke(-1)
            // Starts at 0, so a 0% callback is never sent; the first callback is the first
            // non-zero percent.
            var lastPercent = 0
            val outputStream = withContext(Dispatchers.IO) {
                file.outputStream()
            }
            val buffer = ByteArray(BUFFER)
            outputStream.use {
                do {
                    val read = withContext(Dispatchers.IO) {
                        stream.read(buffer)
                    }
                    // A read of -1 (end of stream) or 0 ends the copy.
                    if (read <= 0) break
                    cnt += read
                    withContext(Dispatchers.IO) {
                        outputStream.write(buffer, 0, read)
                    }
                    if (total <= 0) continue //nothing to do here cnt is already increased
                    progressListener?.let {
                        // For example, total 65536 and cnt 16384 give 25. A stream longer than
                        // total is clamped to 100.
                        val percent = (cnt * 100.0 / total).coerceIn(0.0, 100.0).toInt()
                        // Reports only when the integer percent changes, so small chunks do not
                        // flood the listener.
                        if (percent != lastPercent) {
                            it.invoke(percent)
                            lastPercent = percent
                        }
                    }
                } while (true)
                outputStream.flush()
            }

            // cnt counts bytes actually written and may differ from total.
            Result.success(cnt)
        } catch (ex: EOFException) {
            // an unexpected end of the input keeps what was saved so far
            Result.success(cnt)
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Any other failure returns a translated message plus the exception, and the partial
            // file is left in place.
            Result.failure(translator.translate("Υπήρξε πρόβλημα κατά την αποθήκευση του αρχείου"), ex)
        }
    }

    /**
     * An empty path resolves to root itself, so its contents and root are deleted. The results of
     * the delete calls are not checked.
     */
    fun deleteFolder(path: String): Result<Unit> {
        return try {
            val folder = File(root, path)
            // Contents go first because File.delete only removes empty directories.
            doDeleteFiles(folder)
            folder.delete()
            Result.success()
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    fun deleteCustomizationFolder(path: String): Result<Unit> {
        return try {
            val folder = File(root, path)
            doDeleteFiles(folder)
            folder.delete()
            Result.success()
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    /**
     * Walks depth-first, so each subdirectory is emptied before its own delete call. A null
     * listing (a non-directory, or a listing that cannot be read) is skipped.
     */
    private fun doDeleteFiles(folder: File) {
        folder.listFiles()?.forEach {
            if (it.isDirectory) doDeleteFiles(it)
            it.delete()
        }
    }

    /**
     * Returns null on success or an error message otherwise. Only direct children of the folder
     * are checked, not subfolders.
     */
    fun deleteFiles(regex: String, path: String? = null): String? {
        return try {

            // matches() needs the whole name to match, ignoring case. For example, "log.*\.txt"
            // matches "LOG1.TXT" but not "a_log1.txt".
            val pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)

            val folder = path?.let { File(root, it) } ?: root
            if (folder.exists() && folder.isDirectory) {
                folder.listFiles(FilenameFilter { _, name -> pattern.matcher(name).matches() }).forEach { it.delete() }
                null
            } else
                translator.translate("Το %s δεν είναι έγκυρος φάκελος", "$path")
        } catch (ex: Exception) {
            // An invalid regex ends up here, and its exception message is returned in place of the
            // generic text.
            ex.message ?: translator.translate("Υπήρξε πρόβλημα κατά τη διαγραφή αρχείων")
        }
    }

    /**
     * Counts each file that either was already missing or for which the IO-dispatched closure
     * yields true. Any throw ends the loop and returns a failure.
     */
    suspend fun deleteFiles(files: List<File>): Result<Int> {
        return try {
            var cnt = 0
            files.forEach { file ->
                if (!file.exists() || (withContext(Dispatchers.IO, FileManagerDeleteFilesClosure4(file)))) cnt++
            }
            Result.success(cnt)
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    /**
     * A missing file still gives success, because the Boolean from delete is discarded.
     */
    suspend fun deleteFile(fileName: String): Result<Unit> {
        return try {
            withContext(Dispatchers.IO) {
                val file = File(root, fileName)
                file.delete()
            }
            Result.success()
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    /**
     * The same as deleteFile, except for the default name.
     */
    suspend fun deleteCustomFile(fileName: String = "customizations.zip"): Result<Unit> {
        return try {
            withContext(Dispatchers.IO) {
                val file = File(root, fileName)
                file.delete()
            }
            Result.success()
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    /**
     * The unzip work runs on Dispatchers.IO, and its Result is passed through unchanged.
     */
    suspend fun unzipFile(file: String, path: String, progressListener: (suspend (Int) -> Unit)? = null): Result<Int> {
        return withContext(Dispatchers.IO) { unzipTo(file, path, progressListener) }
    }

    fun getBitmapByUri(uri: Uri): Result<Bitmap> {
        val cr = context.contentResolver
        val bitmap = try {
            // Before API 28 it uses the MediaStore loader; from API 28 on it uses ImageDecoder.
            // Any decoding error becomes the same fixed failure message.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                MediaStore.Images.Media.getBitmap(cr, uri)
            } else {
                val source = ImageDecoder.createSource(cr, uri)
                ImageDecoder.decodeBitmap(source)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return Result.failure("Error exception")
        }
        return Result.success(bitmap)
    }

    fun getResizedBitmap(bm: Bitmap, new_width: Int, new_height: Int): Result<Bitmap> {
        val originalHeight = bm.height
        val originalWidth = bm.width

        // Matching sizes return the same instance, and that bitmap is not recycled.
        if (new_height == originalHeight && new_width == originalWidth)
            return Result.success(bm)

        // The scale factors are target/original per axis. For example, 400x300 to 200x300 gives
        // 0.5 and 1.0.
        val matrix = Matrix()
        //resize the bitmap
        matrix.postScale(
            new_width.toFloat() / originalWidth,
            new_height.toFloat() / originalHeight
        )

        //recreate the bitmap with the new measures
        val resizedBitmap: Bitmap? = Bitmap.createBitmap(bm, 0, 0, originalWidth, originalHeight, matrix, false)
        // The input is recycled once the copy exists, so callers must not use bm after a resize.
        bm.recycle()
        return resizedBitmap?.let {
            Result.success(it)
        } ?: Result.failure("Couldn't create resized bitmap")
    }

    fun getUriFromBitmap(img: Bitmap, imgName: String): Result<Uri> {
        var bytes = ByteArrayOutputStream()
        img.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        // A null from insertImage means the image was not stored, and it becomes a failure.
        val imageUri = MediaStore.Images.Media.insertImage(context.contentResolver, img, imgName, null)
            ?: return Result.failure("Couldn't insert image")
        return Result.success(Uri.parse(imageUri))
    }

    fun existsImageUri(img: Uri): Result<Boolean> {
        // Wraps the URI as a single document and reports whether it exists.
        val documentFile = DocumentFile.fromSingleUri(context, img)
        return Result.success(documentFile!!.exists())
    }

    /**
     * A missing file turns into a failure with a translated message, not a length of 0.
     */
    fun getFileSize(file: String): Result<Long> {
        return try {
            val target = File(root, file)
            if (!target.exists())
                throw MessageThrowable(translator.translate("Το αρχείο %s δεν βρέθηκε", file))
            Result.success(target.length())
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    /**
     * Only builds the path; it neither checks that the file exists nor creates it.
     */
    fun getFile(file: String): Result<File> {
        return try {
            Result.success(File(root, file))
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    suspend fun openFile(file: String): Result<FileInputStream> {
        return openFile(File(root, file))
    }

    /**
     * The caller gets an open stream and is responsible for closing it.
     */
    suspend fun openFile(file: File): Result<FileInputStream> {
        return withContext(Dispatchers.IO) {
            try {
                if (!file.exists())
                    throw MessageThrowable(translator.translate("Το αρχείο %s δεν βρέθηκε", file.path))
                Result.success(file.inputStream())
            } catch (ex: Throwable) {
                Result.failure(ex)
            }
        }
    }

    /**
     * Runs the copy closure on Dispatchers.IO. Unlike saveStream, the progress listener here is
     * not a suspend function.
     */
    suspend fun copyFile(source: File, target: File, progressListener: ((Int) -> Unit)? = null): Result<Long> {
        return withContext(Dispatchers.IO) {
            FileManagerCopyFileClosure2(target, source, progressListener)(this)
        }
    }

    /**
     * Runs in two steps. A closure first runs only when target already exists, then the
     * source/target closure runs. A throw in either step returns a failure at once.
     */
    suspend fun renameFile(source: File, target: File): Result<Unit> {
        try {
            if (target.exists())
                withContext(Dispatchers.IO) {
                    FileManagerRenameFileClosure2(target)(this)
                }
        } catch (ex: Throwable) {
            return Result.failure(ex)
        }
        try {
            withContext(Dispatchers.IO) {
                FileManagerRenameFileClosure3(source, target)(this)
            }
        } catch (ex: Throwable) {
            return Result.failure(ex)
        }
        return Result.success()
    }

    /**
     * Reads text as UTF-8 from root, from a flat-source closure, or from the app assets. An empty
     * file gives "".
     */
    suspend fun loadFileData(file: String,
                             source: FileSource = FileSource.Working,
                             removeBom: Boolean = false): Result<String> {
        return try {
            val text = StringBuilder()

            val stream = when (source) {
                FileSource.Working -> withContext(Dispatchers.IO) {
                    File(root, file).inputStream()
                }
                FileSource.Flat -> withContext(Dispatchers.IO) {
                    FileManagerLoadFileDataClosure3(file)(this)
                }
                FileSource.Assets -> withContext(Dispatchers.IO) {
                    context.assets.open(file)
                }
            }
            stream.use { inputStream ->
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { buffer ->
                    var line: String?
                    do {
                        // readLine drops "\n" and "\r\n" line ends, so lines are rejoined with
                        // '\n' alone. Even the last line gets a trailing '\n'.
                        line = buffer.readLine()
                        if (line != null) {
                            text.append(line)
                            text.append('\n')
                        }
                    } while (line != null)
                }
            }
            // When removeBom is set and the text is longer than 3 characters, the UTF-8 bytes of
            // the first two characters are formatted as hex, and that hex decides how many
            // characters to drop.
            val str = text.toString()
            //removing BOM if it exist
            val byteList = if (removeBom && str.length > 3) {
                String.format("%x", BigInteger(1, str.substring(0, 2).toByteArray()))
            } else ""
            Result.success(
                when {
                    // A UTF-8 BOM decodes to the single character U+FEFF. Its UTF-8 bytes are ef
                    // bb bf, so the hex starts with "efbbbf" and one character is removed.
                    byteList.startsWith("efbbbf") -> {
                        (str.substring(1))
                    }
                    byteList.startsWith("feff") -> {
                        (str.substring(2))
                    }
                    byteList.startsWith("ffe") -> {
                        (str.substring(2))
                    }
                    else -> str
                }
            )
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    /**
     * A blank path means fileName sits directly under root.
     */
    fun fileExists(fileName: String, path: String = ""): Boolean {
        val file = if (path.isBlank()) File(root, fileName) else File(File(root, path), fileName)
        return file.exists()
    }

    /**
     * A missing path, or a path that is not a directory, is a failure. An error while walking the
     * tree gives success with an empty list.
     */
    suspend fun listFiles(folderPath: String, listSubdirectories: Boolean = false): Result<List<File>> {
        return try {
            withContext(Dispatchers.IO) {
                val folder = File(root, folderPath)
                if (!folder.exists() || !folder.isDirectory)
                    throw Throwable(translator.translate("Η διαδρομή %s δεν περιέχει φάκελο", folderPath))
                Result.success(
                    try {
                        getFilesFrom(folder, listSubdirectories)
                    } catch (ex: Throwable) {
                        listOf()
                    }
                )
            }
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    /**
     * Collects regular files only. Directories are added only through recursion, and only when
     * subs is true.
     */
    private fun getFilesFrom(file: File, subs: Boolean): List<File> {
        if (!file.isDirectory) return listOf()
        val files: MutableList<File> = mutableListOf()
        file.listFiles().forEach {
            when {
                it.isFile -> files.add(it)
                it.isDirectory && subs -> {
                    files.addAll(getFilesFrom(it, subs))
                }
            }
        }
        return files
    }

    /**
     * FileProvider throws if the file is outside the paths configured for that authority, and that
     * becomes a failure.
     */
    fun getUriForFile(context: Context, authority: String, file: String): Result<Uri> {
        return try {
            Result.success(
                FileProvider.getUriForFile(
                    context,
                    authority,
                    File(root, file),
                )
            )
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    fun getUriForFile(context: Context, authority: String, file: File): Result<Uri> {
        return try {
            Result.success(FileProvider.getUriForFile(context, authority, file))
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    fun encodeToString(input: ByteArray, flags: Int): String {
        return Base64.encodeToString(input, flags)
    }

    fun getDatabaseFile(dbName: String): File? {
        return context.getDatabasePath(dbName)
    }

    fun getDatabaseFilePath(dbName: String): String? {
        return getDatabaseFile(dbName)?.path
    }

    /**
     * Downloads is the only folder type handled, and it maps to the public external Downloads
     * directory.
     */
    fun getFolder(type: FolderType): String {
        return when (type) {
            FolderType.Downloads -> {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
            }
        }

    }

    fun getDocumentFileFromSingleUri(app: Context, uri: Uri): DocumentFile? {
        return DocumentFile.fromSingleUri(app, uri)
    }

    /**
     * Strips the root path as a prefix. For example, with root /data/x the file /data/x/a/b.txt
     * gives "/a/b.txt", and a file outside root comes back unchanged.
     */
    fun getRelativePath(file: File): String {
        return file.path.removePrefix(root.path)
    }

    /**
     * The same depth-first removal as deleteFolder(path), but for any File and on Dispatchers.IO.
     */
    suspend fun deleteFolder(folder: File): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                doDeleteFiles(folder)
                folder.delete()
                Result.success()
            } catch (ex: Throwable) {
                Result.failure(ex)
            }
        }
    }

    companion object {
        const val TAG = "FileManager"
        /**
         * The chunk size in bytes for each read and write in saveStream.
         */
        const val BUFFER = 16384
    }
}
