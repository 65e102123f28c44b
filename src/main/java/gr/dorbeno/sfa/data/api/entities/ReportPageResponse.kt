/*
 * Carries part of a report: its document id, title, total page count and a list of page contents.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportPageResponse(
	@field:Json(name = "DocumentId") val documentId: String,
	@field:Json(name = "PageContents") val pageContents: List<ReportPageResponseContent>,
	@field:Json(name = "Title") val title: String,
	@field:Json(name = "TotalPages") val totalPages: Int
)
