/*
 * Formats a log line lazily from a ticket response's status, job ID and the response's own string
 * form.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.TicketResponse

internal class AppRepositorySendEntityOnlineClosure2(private val result: TicketResponse): () -> String {

    override fun invoke(): String {
        return "AppRepository : ${result.status} ${result.jobID} $result"
    }
}
