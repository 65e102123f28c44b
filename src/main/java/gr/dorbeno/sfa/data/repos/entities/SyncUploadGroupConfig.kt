/*
 * Holds one upload group's settings as immutable values, where only statusTable may be null; the
 * annotation asks Moshi to provide its adapter.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncUploadGroupConfig(
    val entity: String,
    val name: String,
    val query: String,
    val description: String,
    val key: String,
    val statusTable: String?,
    val format: SyncUploadFormatConfig,
    val onSuccessQueries: List<String>
)
