/*
 * Models the weather panel's state as a closed set: five states carrying no data, plus Info with
 * an icon drawable resource and display text.
 */
package gr.dorbeno.sfa.activities.main.model

import androidx.annotation.DrawableRes

sealed class WeatherData {
    object Hidden : WeatherData()
    object Loading : WeatherData()
    object NoPermission : WeatherData()
    object NoLocation : WeatherData()
    object NoInternet : WeatherData()
    data class Info(@DrawableRes val icon: Int, val description: String, val time: String, val temperature: String, val city: String) : WeatherData()
}
