/*
 * Describes a dynamic view by its name, its URI, its list of Field entries and its ZoomProperties,
 * none of them nullable.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DynamicViewSchema(

    @Json(name = "Fields")
    val fields: List<Field>,

    @Json(name = "Name")
    val name: String,

    @Json(name = "Uri")
    val uri: String,

    @Json(name = "ZoomProperties")
    val zoomProperties: ZoomProperties
)
