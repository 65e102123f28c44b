/*
 * Wraps a device name, read from and written to the JSON key DeviceName.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceInfo(
        @field:Json(name = "DeviceName")
        val name: String
)
