/*
 * Shows the connection error text as a short toast, using the handler's context.
 */
package gr.dorbeno.sfa.documents.order.save

import android.widget.Toast

import kotlinx.coroutines.CoroutineScope

internal class OrderPostHandlerFullSaveClosure1x2(
    private val closure: OrderPostHandlerFullSaveClosure,
    private val connectionError: String
) : suspend (CoroutineScope) -> Toast {
    override suspend fun invoke(scope: CoroutineScope): Toast {
        // show() is called inside apply, so the toast that is returned is already on screen.
        return Toast.makeText(closure.handler.context, connectionError, Toast.LENGTH_SHORT).apply { show() }
    }
}
