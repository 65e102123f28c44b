/*
 * Binds a prepared job status request into a call taking token and device, so the repository can
 * supply both when it invokes the service's getJobStatus.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.JobStatusRequest
import gr.dorbeno.sfa.data.api.entities.JobStatusResult
import retrofit2.Response

internal class MainRepositoryRetrieveAndUpdateJobStatusResponseClosure(private val repository: MainRepository, private val status: JobStatusRequest) : suspend (String, String) -> Response<List<JobStatusResult>> {
    override suspend fun invoke(token: String, device: String): Response<List<JobStatusResult>> = repository.service.getJobStatus(token, device, status)
}
