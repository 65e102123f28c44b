/*
 * Carries the required message string that the JSON key "ErrorMsg" supplies.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Error(@Json(name = "ErrorMsg") val message: String)
