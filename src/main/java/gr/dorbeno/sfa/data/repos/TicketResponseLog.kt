/*
 * Lazily builds a log line with the ticket's status, job ID and full string form.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.TicketResponse

private class TicketResponseLog(
    private val result: TicketResponse
) : Function0<String> {
    override fun invoke(): String {
        return "AppRepository : ${result.status} ${result.jobID} $result"
    }
}
