/*
 * Suspend block that calls dismissWithDelay on the owner's save dialog, yielding null when
 * saveDialog is null.
 */
package gr.dorbeno.sfa.documents.order.save

import kotlinx.coroutines.CoroutineScope

internal class OrderPostHandlerFullSaveClosure1x9(private val fullSave: OrderPostHandlerFullSaveClosure) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        return fullSave.owner.saveDialog?.dismissWithDelay()
    }
}
