/*
 * Holds the login reply: session id, user name, an optional referrer URL and a PostResponse
 * status, each read from its capitalised JSON key.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResponse(
        @Json(name = "SessionId") val sessionId: String,
        @Json(name = "UserName") val userName: String,
        @Json(name = "ReferrerUrl") val referrerUrl: String?,
        @Json(name = "ResponseStatus") val responseStatus: PostResponse
)
