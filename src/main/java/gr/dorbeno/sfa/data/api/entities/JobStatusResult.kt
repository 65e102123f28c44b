/*
 * Holds one job status record as returned by the API, with the JSON name given for each field.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only entityID is nullable, all other fields must be present, and the dates stay as unparsed
 * strings.
 */
@JsonClass(generateAdapter = true)
data class JobStatusResult(
    @field:Json(name = "JobID")
    val jobID: Int,
    @field:Json(name = "EntityName")
    val entityName: String,
    @field:Json(name = "EntityID")
    val entityID: String?,
    @field:Json(name = "Status")
    val status: Int,
    @field:Json(name = "StatusName")
    val statusName: String,
    @field:Json(name = "StatusText")
    val statusText: String,
    @field:Json(name = "StatusDate")
    val statusDate: String,
    @field:Json(name = "CreatedDate")
    val createdDate: String
)
