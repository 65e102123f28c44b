/*
 * Forwards every non-null broadcast intent to the owning closure's view model as a new
 * cancellation message and ignores null intents.
 */
package gr.dorbeno.sfa.screens.details

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CancellationReceiver internal constructor(private val owner: DetailsViewModelCancellationReceiverClosure2) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.apply {
            owner.model.newCancellationMessage(this)
        }
    }

}
