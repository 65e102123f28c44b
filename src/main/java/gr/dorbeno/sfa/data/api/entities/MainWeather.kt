/*
 * Holds five required readings, read and written by MainWeatherJsonAdapter.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MainWeather(
  val humidity: Int,
  val pressure: Int,
  val temp: Double,
  val temp_max: Double,
  val temp_min: Double
)
