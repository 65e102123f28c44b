/*
 * Pairs a page number with that page's content string; neither may be null.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportPageResponseContent(
	@field:Json(name = "Content") val content: String,
	@field:Json(name = "PageNumber") val pageNumber: Int
)
