/*
 * Describes one entry of an Errors list; keys absent from the JSON take the defaults below, so a
 * missing Kind becomes 1.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) data class PostResponseError(
    @Json(name = "MessageFullCode")
    val code: String? = null,
    @Json(name = "MessageQualifier")
    val qualifier: String? = "",
    @Json(name = "MessageDescription")
    val description: String = "",
    @Json(name = "Kind")
    val kind: Int = 1
)
