/*
 * Width and height of one report page, both required when read from JSON.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportPage(
	@field:Json(name = "Height") val height: Double,
	@field:Json(name = "Width") val width: Double
)
