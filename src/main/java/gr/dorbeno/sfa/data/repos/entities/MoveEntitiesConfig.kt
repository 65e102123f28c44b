/*
 * JSON-mapped config that pairs the start query strings with the entity move rules, using the
 * "start_queries" and "move_entities" keys.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MoveEntitiesConfig(
        @Json(name = "start_queries") val queries: List<String>,
        @Json(name = "move_entities") val entities: List<MoveEntityConfig>
)
