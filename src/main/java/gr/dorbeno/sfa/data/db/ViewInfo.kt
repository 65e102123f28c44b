/*
 * Holds a database view's name and SELECT text, from JSON keys DbViewName and Select.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ViewInfo(
    @Json(name = "DbViewName")
    val name: String,
    @Json(name = "Select")
    val select: String
)
