/*
 * Moshi-mapped report description holding document ID, name, title, URI and its ReportPage list,
 * all non-nullable, under capitalized JSON keys.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json

data class ReportInfo(@Json(name="DocumentId")val documentId : String,
                      @Json(name="Name")val name : String,
                      @Json(name="Pages")val pages : List<ReportPage>,
                      @Json(name="Title")val title : String,
                      @Json(name="Uri")val uri : String)
