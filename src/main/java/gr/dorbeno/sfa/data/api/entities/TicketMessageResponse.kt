/*
 * One ticket message with optional Kind and Message strings, read and written by
 * TicketMessageResponseJsonAdapter.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TicketMessageResponse(
  @Json(name = "Kind") val kind: String?,
  @Json(name = "Message") val message: String?
)
