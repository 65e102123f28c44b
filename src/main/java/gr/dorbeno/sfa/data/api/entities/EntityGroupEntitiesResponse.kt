/*
 * Wraps a single required Name string read from the JSON key Name.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EntityGroupEntitiesResponse(
        @Json(name = "Name") val name: String
)
