/*
 * Holds one weather condition; Moshi generates its JSON adapter.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Weather(
    val description: String,
    val icon: String,
    val id: Int,
    val main: String
)
