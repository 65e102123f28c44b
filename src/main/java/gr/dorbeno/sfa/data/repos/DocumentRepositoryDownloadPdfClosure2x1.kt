/*
 * Builds a log line from the body's length, which is -1 when unknown.
 */
package gr.dorbeno.sfa.data.repos

import okhttp3.ResponseBody

class DocumentRepositoryDownloadPdfClosure2x1(private val body: ResponseBody) : () -> String {
    override fun invoke(): String {
        return "body size ${body.contentLength()}"
    }
}
