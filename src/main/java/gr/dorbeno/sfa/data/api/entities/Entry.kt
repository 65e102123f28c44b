/*
 * Wraps one required string that is read from and written to the JSON key "PDF".
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Entry(@Json(name = "PDF") val pdf: String)
