/*
 * Declares a single folder-type constant, Downloads, for callers to select.
 */
package gr.dorbeno.sfa.data.file

enum class FolderType {
    Downloads
}
