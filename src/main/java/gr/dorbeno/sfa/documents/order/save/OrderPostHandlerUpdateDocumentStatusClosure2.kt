/*
 * Suspend block that asks the order manager of the given OrderPostHandler to update the document's
 * state.
 */
package gr.dorbeno.sfa.documents.order.save

import kotlinx.coroutines.CoroutineScope

internal class OrderPostHandlerUpdateDocumentStatusClosure2(private val owner: OrderPostHandler) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.manager.updateDocumentState()
    }
}
