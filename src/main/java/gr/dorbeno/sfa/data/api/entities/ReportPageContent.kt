/*
 * One report page's content and page number, read and written by the generated
 * ReportPageContentJsonAdapter.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportPageContent(
    @Json(name = "Content")
    val content: String,
    @Json(name = "PageNumber")
    val pageNumber: Int
)
