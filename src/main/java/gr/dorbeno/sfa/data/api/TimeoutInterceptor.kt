/*
 * Lets individual Retrofit service methods override OkHttp timeouts for one call through the
 * Timeout annotation. It finds the invoked method from the request's Invocation tag and resolves
 * each of the three timeouts. It then proceeds on a chain that carries the new values. Requests
 * with no Invocation tag, or whose method has no annotation, proceed unchanged.
 */
package gr.dorbeno.sfa.data.api

import gr.dorbeno.sfa.utils.log.LogCat
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Invocation
import java.util.concurrent.TimeUnit

class TimeoutInterceptor(private val readTimeout: () -> String) : Interceptor {
    companion object {
        const val TAG = "TimeoutSelection"
    }

    override fun intercept(chain: Interceptor.Chain): Response {

        val invocation = chain.request().tag(Invocation::class.java)
        invocation?.run {

            val annotation = method()?.getAnnotation(Timeout::class.java)
            annotation?.run {
                val connectTimeout = if (connect == -2) chain.connectTimeoutMillis() else connect
                val readTimeoutMillis = when (read) {
                    -2 -> chain.readTimeoutMillis()
                    // Read timeout setting is in seconds
                    -1 -> Integer.parseInt(readTimeout()) * 1000
                    else -> read
                }
                val writeTimeout = if (write == -2) chain.writeTimeoutMillis() else write

                // OkHttp allows these chain timeout changes only from an application interceptor.
                val newChain = chain.withConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .withReadTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
                    .withWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS)

                LogCat.log { "Connect ${newChain.connectTimeoutMillis()} Read ${newChain.readTimeoutMillis()} Write ${newChain.writeTimeoutMillis()}" }
                return newChain.proceed(newChain.request())
            }

        }
        return chain.proceed(chain.request())
    }
}
