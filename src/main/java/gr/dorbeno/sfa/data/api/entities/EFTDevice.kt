/*
 * Holds one device record as read from JSON: Id, TerminalId and both Int fields are required,
 * while Code, Description and the three ISV values may be null or absent.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EFTDevice(
        @Json(name = "Id") val Id: String,
        @Json(name = "Code") val Code: String?,
        @Json(name = "Description") val Description: String?,
        @Json(name = "EFTProvider") val EFTProvider: Int,
        @Json(name = "TerminalId") val TerminalId: String,
        @Json(name = "EFTProtocol") val EFTProtocol: Int,
        @Json(name = "ISV_clientId") val ISVClientId: String?,
        @Json(name = "ISV_clientSecret") val ISVClientSecret: String?,
        @Json(name = "ISV_sourceCode") val ISVSourceCode: String?
)
