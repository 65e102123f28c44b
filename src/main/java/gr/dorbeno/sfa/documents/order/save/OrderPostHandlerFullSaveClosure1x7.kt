/*
 * Hands a received commercial policy to the handler's manager from within a coroutine.
 */
package gr.dorbeno.sfa.documents.order.save

import gr.dorbeno.sfa.documents.utils.OrderDataSet

import kotlinx.coroutines.CoroutineScope

internal class OrderPostHandlerFullSaveClosure1x7(
    private val closure: OrderPostHandlerFullSaveClosure,
    private val dataset: OrderDataSet,
    private val original: OrderDataSet
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The received dataset is passed first and the original second, matching the order of
        // commercialPolicyReceived's parameters.
        closure.handler.manager.commercialPolicyReceived(dataset, original)
    }
}
