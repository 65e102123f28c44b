/*
 * Request entity for a file, whose JSON uses capitalised keys; TagId may be omitted and then takes
 * its default.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SourceData (
        @Json(name = "FileData")
        val fileData: String,
        @Json(name = "FileDescription")
        val fileDescription: String,
        @Json(name = "FileName")
        val fileName: String,
        @Json(name = "TagId")
        val tagId: String = ""
)
