/*
 * Holds the error details carried under ResponseStatus; every field is nullable, so any of them
 * may be absent.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) data class PostResponse(
    @Json(name = "ErrorCode")
    val errorCode: String?,
    @Json(name = "Message")
    val message: String?,
    @Json(name = "StackTrace")
    val stackTrace: String?,
    @Json(name = "Errors")
    val errors: List<PostResponseError>?
)
