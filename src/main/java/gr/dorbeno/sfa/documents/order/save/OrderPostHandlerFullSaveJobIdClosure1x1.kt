/*
 * Suspend block that reports a finished save to the order manager, passing along the owner's
 * finalize flag.
 */
package gr.dorbeno.sfa.documents.order.save

import kotlinx.coroutines.CoroutineScope

internal class OrderPostHandlerFullSaveJobIdClosure1x1(private val fullSave: OrderPostHandlerFullSaveClosure) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fullSave.owner.manager.onAfterSaved(fullSave.owner.finalize)
    }
}
