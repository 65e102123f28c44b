/*
 * One ticket record; each property maps to the capitalised JSON key named beside it.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * EntityName, Status and StatusName are non-null, so a Moshi adapter rejects input lacking them;
 * the rest may be absent.
 */
@JsonClass(generateAdapter = true)
data class TicketResponse(
  @Json(name = "JobID") val jobID: Int?,
  @Json(name = "EntityName") val entityName: String,
  @Json(name = "EntityID") val entityID: String?,
  @Json(name = "Status") val status: Int,
  @Json(name = "Data") val data: String?,
  @Json(name = "StatusName") val statusName: String,
  @Json(name = "StatusDate") val statusDate: String?,
  @Json(name = "CreatedDate") val createdDate: String?,
  @Json(name = "StatusText") val statusText: String?
)
