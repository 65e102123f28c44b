/*
 * Wraps a required list of integer ids read from the Ids key.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JobStatus(
  @Json(name = "Ids")
  val ids: List<Int>
)
