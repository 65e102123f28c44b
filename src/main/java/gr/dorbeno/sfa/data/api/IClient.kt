/*
 * Exposes the app and weather API services plus an adjustable HTTP logging level.
 */
package gr.dorbeno.sfa.data.api

import okhttp3.logging.HttpLoggingInterceptor

interface IClient {

    var loggingLevel: HttpLoggingInterceptor.Level
    val service: AppService
    val weatherService: WeatherService
}
