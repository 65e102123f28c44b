/*
 * Maps a field's display settings from JSON objects with capitalized keys, decoded by a
 * Moshi-generated adapter.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property is non-null with no default, so the generated adapter throws when any key is
 * missing or null.
 */
@JsonClass(generateAdapter = true)
data class Field(
    @Json(name = "Name")
    val name : String,
    @Json(name = "DataType")
    val dataType : String,
    @Json(name = "Caption")
    val caption : String,
    @Json(name = "Visible")
    val visible : Boolean,
    @Json(name = "Width")
    val width : Int,
    @Json(name = "DisplayFormat")
    val displayFormat : DisplayFormat,
    @Json(name = "Summaries")
    val summaries : List<Any>,
    @Json(name = "ZoomProperties")
    val zoomProperties : ZoomProperties
)
