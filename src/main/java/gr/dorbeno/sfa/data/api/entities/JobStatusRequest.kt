/*
 * Request body carrying a JobStatus built from integer ids, serialized under the JSON key
 * JobStatus.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JobStatusRequest(@field:Json(name = "JobStatus")
                            val jobStatus: JobStatus) {
    constructor(ids: List<Int>) : this(JobStatus(ids))
}
