/*
 * Returns a lambda that reads the file's path only when it is called, so the string is not built
 * until needed.
 */
package gr.dorbeno.sfa.data.repos

import java.io.File

fun filePath(fp: File): () -> String {
    return { fp.path }
}
