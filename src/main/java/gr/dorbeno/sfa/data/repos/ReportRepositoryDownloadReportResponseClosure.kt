/*
 * Requests the report PDF at the captured path from the repository's service, forwarding token and
 * device, and returns the raw Retrofit response.
 */
package gr.dorbeno.sfa.data.repos

import okhttp3.ResponseBody
import retrofit2.Response

class ReportRepositoryDownloadReportResponseClosure(private val repository: ReportRepository, private val reportPath: String) {
    suspend operator fun invoke(token: String, device: String): Response<ResponseBody> = repository.service.getReportPDF(token, device, reportPath)
}
