/*
 * Sets the shared atomic flag to true when the save dialog is cancelled, so any code holding that
 * flag sees it.
 */
package gr.dorbeno.sfa.documents.order.save

import java.util.concurrent.atomic.AtomicBoolean

class OrderPostHandlerFullSaveClosure1x4 internal constructor(private val cancelled: AtomicBoolean) :
    OrderSaveDialog.DialogCancelListener {
    override fun onSaveDialogCancelled() {
        cancelled.set(true)
    }
}
