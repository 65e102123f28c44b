/*
 * Holds the upload sync configuration as a required list of groups.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncUploadConfig(
        val groups: List<SyncUploadGroupConfig>
)
