package gr.dorbeno.sfa.data.api

import gr.dorbeno.sfa.data.api.entities.WeatherInfo

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit service for the current weather at a point; AppClient gives it its base URL and a
 * client of its own.
 */
interface WeatherService {

    @GET("data/2.5/weather?units=metric")
    suspend fun getWeatherInfo(
        @Query("lat") lat: String,
        @Query("lon") lng: String
    ): WeatherInfo
}
