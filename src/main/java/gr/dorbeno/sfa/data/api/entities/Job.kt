/*
 * Holds four required values read from the keys Action, EntityID, EntityName and nested
 * SourceData.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Job(
  @Json(name = "Action")
  val action: String,
  @Json(name = "EntityID")
  val entityID: String,
  @Json(name = "EntityName")
  val entityName: String,
  @Json(name = "SourceData")
  val sourceData: SourceData
)
