/*
 * Holds one upload result as Moshi reads it, mapping each capitalised JSON key to a property;
 * entityName, status and statusName are non-null, while the others may be null.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json

data class UploadEntityResult(
  @Json(name = "JobID") val jobID: Int?,
  @Json(name = "EntityName") val entityName: String,
  @Json(name = "EntityID") val entityID: String?,
  @Json(name = "Status") val status: Int,
  @Json(name = "Data") val data: String?,
  @Json(name = "StatusName") val statusName: String,
  @Json(name = "StatusDate") val statusDate: String?,
  @Json(name = "CreatedDate") val createdDate: String?,
  @Json(name = "StatusText") val statusText: String?,
)
