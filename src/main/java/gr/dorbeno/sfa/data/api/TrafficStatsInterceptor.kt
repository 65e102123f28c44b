/*
 * Tags each request's socket traffic with the calling thread's id so Android TrafficStats can
 * attribute it; the finally block clears the tag even when the call throws.
 */
package gr.dorbeno.sfa.data.api

import android.net.TrafficStats
import okhttp3.Interceptor
import okhttp3.Response

class TrafficStatsInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        TrafficStats.setThreadStatsTag(Thread.currentThread().id.toInt())
        try {
            return chain.proceed(chain.request())
        } finally {
            TrafficStats.clearThreadStatsTag()
        }
    }
}
