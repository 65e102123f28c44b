/*
 * Turns the save dialog's ready callback into a coroutine resume, letting the suspended caller
 * continue.
 */
package gr.dorbeno.sfa.documents.order.save

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class OrderPostHandlerShowProgressDialogClosure2x1(private val continuation: Continuation<Unit>) : OrderSaveDialog.DialogReadyListener {
    override fun onSaveDialogReady() {
        continuation.resume(Unit)
    }
}
