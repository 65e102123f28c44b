/*
 * One entity rule: a name with an optional condition and an optional list of child names.
 */
package gr.dorbeno.sfa.data.repos.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MoveEntityConfig(
        val name: String,
        val condition: String?,
        val children: List<String>?
)
