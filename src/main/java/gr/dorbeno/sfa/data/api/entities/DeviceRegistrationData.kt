/*
 * Holds the five credentials and identifiers sent to register a device, each bound to a
 * capitalized JSON key.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceRegistrationData(
    @Json(name = "UserName")
    val userName: String,
    @Json(name = "Password")
    val password: String,
    @Json(name = "DeviceID")
    val deviceID: String,
    @Json(name = "DeviceName")
    val deviceName: String,
    @Json(name = "FirebaseKey")
    val firebaseKey: String
)
