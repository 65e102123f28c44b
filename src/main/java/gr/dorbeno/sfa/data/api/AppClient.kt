/*
 * Builds two Retrofit services, each on its own OkHttp client, and both decode JSON with the
 * shared Moshi instance. The main service runs every request through the timeout interceptor, the
 * caller's interceptor and a traffic-stats interceptor. The weather service has no interceptors
 * and shorter timeouts. A logging interceptor sends its messages to LogCat, and loggingLevel reads
 * or changes its level.
 */
package gr.dorbeno.sfa.data.api

import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.moshi
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.logging.HttpLoggingInterceptor.Level
import okhttp3.logging.HttpLoggingInterceptor.Logger
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class AppClient constructor(interceptor: Interceptor, timeoutInterceptor: Interceptor) : IClient {
  private val statsInterceptor: TrafficStatsInterceptor = TrafficStatsInterceptor()
  private val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor(object : Logger {
    override fun log(message: String) {
      LogCat.log { message }
    }
  })
  /**
   * Reads and writes the level on the logging interceptor directly, so a change takes effect
   * without rebuilding anything.
   */
  override var loggingLevel: Level
    get() = loggingInterceptor.level
    set(value) {
      loggingInterceptor.level = value
    }
  override val service: AppService
  override val weatherService: WeatherService

  private fun buildClient(connect: Long, read: Long, vararg interceptors: Interceptor): OkHttpClient {
    val builder = OkHttpClient.Builder()
        .connectTimeout(connect, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(read, TimeUnit.SECONDS)
        .readTimeout(read, TimeUnit.SECONDS)

    // Interceptors are added in the order passed, and they run in that order.
    interceptors.forEach(builder::addInterceptor)
    return builder.build()
  }

  init {
    // Logging starts off until loggingLevel is set.
    loggingInterceptor.level = Level.NONE

    // The client gets 5 seconds to connect and 60 seconds to read or write, and timeoutInterceptor
    // runs first.
    val client = buildClient(5, 60, timeoutInterceptor, interceptor, statsInterceptor)
    service = Retrofit.Builder()
        .baseUrl("http://1.1.1.1/")
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi.moshi))
        .build().create(AppService::class.java)

    // The client gets 2 seconds to connect and 5 seconds to read.
    val weatherClient = buildClient(2, 5)
    weatherService = Retrofit.Builder()
        .baseUrl("http://api.openweathermap.org/")
        .client(weatherClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi.moshi))
        .build().create(WeatherService::class.java)

  }

  companion object {
    const val TAG = "AppClient"
  }
}
