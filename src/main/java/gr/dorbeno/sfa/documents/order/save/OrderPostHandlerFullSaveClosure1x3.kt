/*
 * Shows the handler's progress dialog on its activity. This coroutine stays suspended until
 * showProgressDialog returns, which happens once the dialog's ready listener resumes it.
 */
package gr.dorbeno.sfa.documents.order.save

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope

internal class OrderPostHandlerFullSaveClosure1x3(
    private val closure: OrderPostHandlerFullSaveClosure
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val handler = closure.handler
        val activity = handler.activity as AppCompatActivity
        handler.showProgressDialog(activity)
    }
}
