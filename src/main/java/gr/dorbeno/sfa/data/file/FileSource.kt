/*
 * Declares three named file-source constants for callers to choose between.
 */
package gr.dorbeno.sfa.data.file

enum class FileSource {
    Working, Flat, Assets
}
