/*
 * Holds a display format's string and type, both optional, read from FormatString and FormatType.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DisplayFormat(

    @Json(name = "FormatString")
    val formatString: String?,

    @Json(name = "FormatType")
    val formatType: String?
)
