/*
 * Holds the upload results and builds a String from them only when invoked.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.api.entities.TicketResponse

internal class AppRepositorySendEntityClosure3(private val uploadResults: List<TicketResponse>) : () -> String {

    override fun invoke(): String =
        uploadResults.map { it.toString() }.joinToString { "    " }
}
