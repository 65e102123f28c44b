/*
 * Wraps the "Messages" array of ticket messages; the list is required and non-null.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TicketMessagesResponse(
  @Json(name = "Messages") val messages: List<TicketMessageResponse>
)
