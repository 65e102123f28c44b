package gr.dorbeno.sfa.documents.order.save

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that asks the order manager of the submit closure's owning handler to update the
 * document state.
 */
internal class OrderSubmitHandlerFullSaveClosure1x6(private val fullSave: OrderSubmitHandlerFullSaveClosure) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fullSave.owner.manager.updateDocumentState()
    }
}
