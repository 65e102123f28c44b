/*
 * Holds the seven required fields of a related document. The @Json annotations map each property
 * to its capitalised JSON key, and @JsonClass asks Moshi for a generated adapter.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RelatedDocument(
    @Json(name = "ID") val fileId: String,
    @Json(name = "Description") val fileDescription: String,
    @Json(name = "Filename") val fileName: String,
    @Json(name = "User") val user: String,
    @Json(name = "Uri") val uri: String,
    @Json(name = "Date") val date: String,
    @Json(name = "Size") val size: Long
)
