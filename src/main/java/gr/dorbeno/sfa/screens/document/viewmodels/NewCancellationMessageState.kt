/*
 * Supplies a message naming the received cancellation state, using the state's string form.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.service.documents.cancel.DocumentCancellationState

internal class NewCancellationMessageState(private val state: DocumentCancellationState) :
    () -> String {
    override fun invoke(): String {
        return "received $state"
    }
}
