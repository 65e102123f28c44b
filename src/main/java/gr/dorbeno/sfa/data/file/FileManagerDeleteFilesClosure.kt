/*
 * Accepts a file name only when the pattern matches the whole name, not just part of it.
 */
package gr.dorbeno.sfa.data.file

import java.io.File
import java.io.FilenameFilter
import java.util.regex.Pattern

internal class FileManagerDeleteFilesClosure(private val pattern: Pattern) : FilenameFilter {

    override fun accept(dir: File, name: String): Boolean = pattern.matcher(name).matches()
}
