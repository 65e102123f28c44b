/*
 * Holds a profile's ID and name, mapped from the JSON keys ID and Name.
 */
package gr.dorbeno.sfa.data.api.entities

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class GalaxyProfile(
    @Json(name = "ID")
    val id: String,
    @Json(name = "Name")
    val name: String
)
