package gr.dorbeno.sfa.data.file

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import gr.dorbeno.sfa.data.Result

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * A file manager interface for providing file related functions
 */
interface IFileManager {

    /**
     * Get the contents of a file
     * @param file The file path
     * @param assets Set true if file is in the assets folder
     * @param removeBom True if file may have bom characters at the start
     */
    suspend fun loadFileData(
        file: String,
        assets: Boolean = false,
        removeBom: Boolean = false
    ): Result<String>

    /**
     * Save an InputStream to a file
     * @param stream InputStream to save
     * @param fileName The filename to be saved
     * @param total The total file length
     * @param progressListener A callback for progress updates
     * @return Amount of bytes copied
     */
    suspend fun saveStream(
        stream: InputStream,
        fileName: String,
        total: Long = -1,
        progressListener: (suspend (Int) -> Unit)? = null
    ): Result<Long>

    /**
     * Save an InputStream to a file
     * @param stream InputStream to save
     * @param file The java File object
     * @param total The total file length
     * @param progressListener A callback for progress updates
     * @return Amount of bytes copied
     */
    suspend fun saveStream(
        stream: InputStream,
        file: File,
        total: Long = -1,
        progressListener: (suspend (Int) -> Unit)? = null
    ): Result<Long>

    /**
     * Open a file and get its InputStream
     * @param file
     * @return Result object of a FileInputStream
     */
    suspend fun openFile(file: String): Result<FileInputStream>

    /**
     * Copy file from one location to another
     * @param source Source location
     * @param target Destination location
     * @param progressListener Callback for the progress while copying data
     * @return Amount of bytes transfered
     */
    suspend fun copyFile(source: File, target: File, progressListener: ((Int) -> Unit)? = null): Result<Long>

    /**
     * Copy file from assets folder to a target file File in data directory
     * @param file File from assets folder to copy
     * @param target Target directory name to copy to
     * @param progressListener Callback for the progress while copying data
     * @return Amount of bytes transfered
     */
    suspend fun copyFileFromAssets(
        file: String,
        target: String,
        progressListener: ((Int) -> Unit)?
    ): Result<Long>

    /**
     * Delete target file name in data directory
     * @param fileName Target file name to delete
     * @return Result with empty data
     */
    suspend fun deleteFile(fileName: String): Result<Unit>

    /**
     * Delete target File objects
     * @param files Files to delete
     */
    suspend fun deleteFiles(files: List<File>): Result<Int>

    /**
     * Delete files from the files directory
     * @param regex Regex pattern to find files
     * @param path the path to the dir to seek
     */
    fun deleteFiles(regex: String, path: String? = null): String

    /**
     * Unzip file
     * @return Result with the count of zip entries
     */
    suspend fun unzipFile(
        file: String,
        path: String,
        progressListener: (suspend (Int) -> Unit)? = null
    ): Result<Int>

    /**
     * Get zip files content entries
     * @param file The zip file name
     * @param assets Indicating if the zip file is on assets folder
     */
    suspend fun getZipFileContents(file: String, assets: Boolean = true): Result<List<String>>

    /**
     * List files inside a folder
     * @param path Directory to list the files from
     * @return returns a list of the contents file names
     */
    suspend fun listFiles(path: File): Result<List<String>>

    /**
     * List files inside a folder
     * @param folderPath Directory to list the files from
     * @return returns a list of the contained files
     */
    suspend fun listFiles(folderPath: String): Result<List<File>>

    /**
     * Get the external directory
     */
    fun getExternalStorageDirectory(): String

    /**
     * Delete a file or a folder
     * @param path
     * @return The result of the operation
     */
    fun deleteFolder(path: String): Result<Unit>

    /**
     * Check if file exists in data directory
     * @param fileName The filename to look for
     * @param path recursively CheckIfExists, directory to start checking
     * @return false if File doesn't exist
     */
    fun fileExists(fileName: String, path: String = ""): Boolean

    /**
     * Check the size of a file
     * @param file The filename to get the size from
     * @return Result object with the file length
     */
    fun getFileSize(file: String): Result<Long>

    /**
     * Find files meeting a regex pattern
     * On a specified folder only
     * @param regex Regex pattern to find files
     * @param folder The directory to look for the files
     * @return List of file names
     */
    fun getFiles(
        regex: String,
        folder: String = ""
    ): Result<List<String>>

    /**
     * Get a valid uri for a file object
     * @param context The application context
     * @param authority The Shared Storage authority
     * @param file The file to parse uri from
     */
    fun getUriForFile(context: Context, authority: String, file: String): Result<Uri>

    /**
     * Parse an uri from a destination file path
     * @param file
     * @return Uri
     */
    fun parseUri(file: String): Uri

    /**
     * Get the number of files on a directory
     * @param directory The directory path to return the count
     * @return The file count
     */
    fun getFileCount(directory: String): Int

    /**
     * Rename a destination file
     * @param source The file to rename
     * @param target The destination file name
     */
    suspend fun renameFile(source: File, target: File): Result<Unit>

    /**
     * Zip files onto a file
     * @param files The file names to zip
     * @param target The target file name
     */
    suspend fun zipFilesTo(files: List<File>, target: File): Result<Unit>

    /**
     * Returns a documentFile object for the given uri
     * @return The document file
     */
    fun getDocumentFileFromSingleUri(app: Context, uri: Uri): DocumentFile?

    /**
     * Save an InputStream to file
     * @param istream The stream to save
     * @param fileName The filename where data will be saved
     * @return The filename of the stored file
     * @throws FileNotFoundException
     */
    @Throws(FileNotFoundException::class)
    fun saveServerResponseAsPDF(istream: InputStream, fileName: String): Result<String>
    /**
     * Encodes the given bytes as text. What the flags mean is left to the implementation, so
     * callers must pass values that the implementation accepts.
     */
    fun encodeToString(input: ByteArray, flags: Int): String

    /**
     * Get the public storage directory for a folder type
     * @return The absolute path of the file directory
     */
    fun getExternalStoragePublicDirectory(type: FolderType): String
}
