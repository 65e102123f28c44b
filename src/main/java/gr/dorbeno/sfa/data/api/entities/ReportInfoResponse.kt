/*
 * Holds a report's document id, name, title, uri and page sizes, and is read from and written to
 * JSON by ReportInfoResponseJsonAdapter.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportInfoResponse(
	@field:Json(name = "DocumentId") val documentId: String,
	@field:Json(name = "Name") val name: String,
	@field:Json(name = "Pages") val pages: List<ReportPage>,
	@field:Json(name = "Title") val title: String,
	@field:Json(name = "Uri") val uri: String
)
