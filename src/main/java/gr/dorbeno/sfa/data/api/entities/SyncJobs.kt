/*
 * Wraps the list of Job entries read from the "Jobs" array.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncJobs (
        @Json(name = "Jobs")
        val jobs: List<Job>
)
