/*
 * Extracts a zip under the manager's root into a directory, reporting overall percent progress and
 * returning the number of files written. Every entry name passes entryInside first. File bodies go
 * through saveStream, and UnzipEntryProgress scales their per-entry progress. The first saveStream
 * failure is returned, and zip errors that signal an empty archive become a success of zero.
 */
package gr.dorbeno.sfa.data.file

import gr.dorbeno.sfa.data.Result
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.math.max
import kotlin.ranges.coerceIn

/**
 * Throws if the canonical path of name under dir escapes dir, as a "../" name would, and returns
 * the uncanonicalised file.
 */
private fun entryInside(dir: File, name: String): File {
    val target = File(dir, name)
    val base = dir.canonicalFile
    val canonical = target.canonicalFile
    // The appended separator keeps a sibling such as "/out2" from passing for base "/out".
    if (canonical != base && !canonical.path.startsWith(base.path + File.separator)) {
        throw IOException("zip entry $name is outside of the target directory")
    }
    return target
}

internal suspend fun FileManager.unzipTo(
    file: String,
    path: String,
    progressListener: (suspend (Int) -> Unit)?
): Result<Int> {
    var filesCount = 0
    try {
        val zipFile = File(root, file)
        val targetDir = File(root, path)

        if (!zipFile.exists()) {
            throw FileNotFoundException("file ${zipFile.path} does not exist")
        }
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        ZipFile(zipFile)
                .use { zip ->
                    val perEntry = 100.0 / max(zip.size(), 1)
                    var currentEntry = 0

                    zip.entries().asSequence().forEach { entry ->
                        currentEntry++
                        progressListener?.let { progress ->
                            val percent = (currentEntry * perEntry).toInt().coerceIn(0, 100)
                            progress(percent)
                        }
                        if (entry.isDirectory) {
                            // recursive not needed in streaming processing
                            val entryDestination = entryInside(targetDir, entry.name)
                            if (!entryDestination.isDirectory) {
                                entryDestination.mkdirs()
                            }
                        } else {
                            // otherwise assign the output stream and write to file
                            entryInside(targetDir, entry.name)
                            filesCount++
                            zip.getInputStream(entry)
                                    .use {
                                        // fileName is relative to root, joining path with the
                                        // entry name, matching how targetDir was built.
                                        saveStream(
                                            stream = it,
                                            fileName = File(path, entry.name).path,
                                            total = entry.size,
                                            progressListener = UnzipEntryProgress(currentEntry, perEntry, progressListener)::report
                                        )
                                                .let { result ->
                                                    if (result.hasError) {
                                                        // This return leaves unzipTo itself, and the use
                                                        // blocks still close the stream and zip.
                                                        return Result.failure(result.error!!)
                                                    }
                                                }
                                    }
                        }
                    }
                }
    } catch (e: ZipException) {
        // handle empty zips
        if (!e.message.equals("No entries", true) &&
                e.message?.contains("empty zip", true) != true) {
            // Only "No entries" or messages containing "empty zip" count as an empty archive;
            // other zip errors fail.
            return Result.failure(e)
        } else {
            return Result.success(0)
        }
    } catch (e: Throwable) {
        return Result.failure(e)
    }
    return Result.success(filesCount)
}
