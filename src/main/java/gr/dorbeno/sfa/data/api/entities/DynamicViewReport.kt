/*
 * Holds a report's name and URI, both required, read from the Name and Uri keys.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DynamicViewReport(

    @Json(name = "Name")
    val name: String,

    @Json(name = "Uri")
    val uri: String
)
