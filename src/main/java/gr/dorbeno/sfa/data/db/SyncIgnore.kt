/*
 * Holds a JSON record that pairs a table name with its list of message strings.
 */
package gr.dorbeno.sfa.data.db

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncIgnore(
    @Json(name = "table") val table: String,
    @Json(name = "messages") val messages: List<String>,
)
