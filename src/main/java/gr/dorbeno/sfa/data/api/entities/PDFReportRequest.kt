/*
 * Request body naming a report by entry ID, origin, name and kind, serialized under the @Json
 * names.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json

data class PDFReportRequest(
        @Json(name="entryID")
        val entryId : String,
        @Json(name="origin")
        val origin: Int,
        @Json(name="reportName")
        val reportName: String,
        @Json(name="reportKind")
        val reportKind: Int
)
