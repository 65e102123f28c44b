/*
 * One upload format node with a name and a query, optional flags, and optional child nodes of the
 * same type.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncUploadFormatConfig(
        val name: String,
        val query: String,
        val childKey: String?,
        val addEmpty: Boolean?,
        val forceSingle: Boolean?,
        val children: List<SyncUploadFormatConfig>?
)
