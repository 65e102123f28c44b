/*
 * Carries a device's identifier, name and Firebase key as three required strings under capitalized
 * JSON keys.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceUpdateFirebaseData(
    @Json(name = "DeviceID")
    val deviceID: String,
    @Json(name = "DeviceName")
    val deviceName: String,
    @Json(name = "FirebaseKey")
    val firebaseKey: String
)
