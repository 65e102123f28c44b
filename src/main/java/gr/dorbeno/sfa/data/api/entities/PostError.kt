/*
 * Wraps the ResponseStatus object of an error body, which may be null.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) data class PostError(
    @Json(name = "ResponseStatus")
    val response: PostResponse?
)
