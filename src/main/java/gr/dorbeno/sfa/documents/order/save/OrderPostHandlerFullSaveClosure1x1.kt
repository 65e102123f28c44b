/*
 * Runs after a save attempt. It tells the manager the save has ended, passing the handler's
 * finalize flag.
 */
package gr.dorbeno.sfa.documents.order.save

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OrderPostHandlerFullSaveClosure1x1(
    private val closure: OrderPostHandlerFullSaveClosure,
    private val result: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val handler = closure.handler
        handler.manager.onAfterSaved(handler.finalize)

        // Only a true result refreshes the document state and shows the success message, both on
        // the main thread.
        if (result) {
            withContext(Dispatchers.Main) {
                handler.manager.updateDocumentState()
                handler.showSuccessMessage()
            }
        }
    }
}
