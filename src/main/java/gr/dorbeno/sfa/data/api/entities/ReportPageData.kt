/*
 * Report page payload with document ID, title, total page count and ReportPageContent list, mapped
 * through a generated Moshi adapter.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportPageData(@Json(name="DocumentId")val documentId : String,
						 @Json(name="PageContents")val pageContents : List<ReportPageContent>,
						 @Json(name="Title")val title : String,
						 @Json(name="TotalPages")val totalPages : Int)
