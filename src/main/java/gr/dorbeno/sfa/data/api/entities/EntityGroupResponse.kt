/*
 * Holds a named group and its required entity list; Moshi maps it through
 * EntityGroupResponseJsonAdapter.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EntityGroupResponse(
        @Json(name = "Name") val name: String,
        @Json(name = "Entities") val entities: List<EntityGroupEntitiesResponse>)
