/*
 * Builds a log message lazily, naming a received document cancellation state through its string
 * form.
 */
package gr.dorbeno.sfa.screens.list

import gr.dorbeno.sfa.service.documents.cancel.DocumentCancellationState

internal class ReceivedCancellationMessage(private val state: DocumentCancellationState) : () -> String {
    override fun invoke() = "received $state"
}
