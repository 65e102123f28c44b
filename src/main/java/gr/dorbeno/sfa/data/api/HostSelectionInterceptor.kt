/*
 * Rewrites each outgoing request so the placeholder base URL is replaced by the host the provider
 * returns at that moment. This lets the server change without rebuilding the client. Any failure
 * along the way is logged and rethrown as an IOException.
 */
package gr.dorbeno.sfa.data.api

import gr.dorbeno.sfa.utils.toHttpPath
import gr.dorbeno.sfa.utils.log.LogCat

import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

class HostSelectionInterceptor(
    private val urlProvider: () -> String
) : Interceptor {
    companion object {
        const val TAG = "HostSelection"
        const val BASE_URL_PLACEHOLDER = "http://1.1.1.1/"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        try {
            val host = urlProvider.invoke().toHttpPath()
            // If the placeholder is absent, the URL passes through unchanged.
            val newUrl = request.url.toString().replace(BASE_URL_PLACEHOLDER, host)
            val url: HttpUrl? = newUrl.toHttpUrlOrNull()

            url?.let {
                request = request.newBuilder().url(url).build()
            } ?: throw IOException("Error resolving host")


        } catch (e: Exception) {
            LogCat.log { "error parsing url ${e.message}" }
            throw IOException("Error resolving host", e)
        }

        return chain.proceed(request)
    }
}
