/*
 * Carries the login request: user name, password and device id are required strings, while profile
 * id and verification code default to null.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginCredentials(
        @Json(name = "UserName") val userName: String,
        @Json(name = "Password") val password: String,
        @Json(name = "DeviceID") val deviceId: String,
        @Json(name = "ProfileID") val profileId: String? = null,
        @Json(name = "Code") val verificationCode: String? = null
)
