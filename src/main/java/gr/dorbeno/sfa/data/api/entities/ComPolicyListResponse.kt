/*
 * Wraps the list of offers that a response carries under ItemOffers.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ComPolicyListResponse(
    @field:Json(name = "ItemOffers")
    val itemOffers: List<ComPolicyResponse>
)
