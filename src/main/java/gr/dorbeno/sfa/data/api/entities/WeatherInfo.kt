/*
 * Holds one weather response, nesting MainWeather and a list of Weather entries; Moshi generates
 * its adapter.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WeatherInfo(
    val cod: Int,
    val dt: Int,
    val id: Int,
    val main: MainWeather,
    val name: String,
    val timezone: Int,
    val visibility: Int,
    val weather: List<Weather>
)
