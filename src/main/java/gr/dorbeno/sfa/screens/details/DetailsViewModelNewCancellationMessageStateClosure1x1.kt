/*
 * Lazily builds a log text for a received cancellation state; a null state prints as "null".
 */
package gr.dorbeno.sfa.screens.details

import gr.dorbeno.sfa.service.documents.cancel.DocumentCancellationState

internal class DetailsViewModelNewCancellationMessageStateClosure1x1(private val state: DocumentCancellationState?) : () -> String {
    override fun invoke() = "received $state"
}
