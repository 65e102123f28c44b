/*
 * Holds a named query, an optional key, two flags and child instructions, which together form a
 * tree.
 */
package gr.dorbeno.sfa.activities.sync.model

data class SyncUploadInstructionFormatData(
    val name: String,
    val query: String,
    val key: String? = null,
    val addEmpty: Boolean = true,
    val forceSingle: Boolean = false,
    val children: List<SyncUploadInstructionFormatData>
)
