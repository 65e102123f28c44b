/*
 * Lazily builds a log line with the body length, -1 if unknown.
 */
package gr.dorbeno.sfa.data.repos

import okhttp3.ResponseBody

private class BodySizeMessage(
    private val body: ResponseBody
) : Function0<String> {
    override fun invoke(): String {
        return "body size ${body.contentLength()}"
    }
}
