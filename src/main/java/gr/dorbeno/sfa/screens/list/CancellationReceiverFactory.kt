/*
 * Builds a new BroadcastReceiver on each call, and it passes every non-null received Intent to the
 * model's cancellation handler.
 */
package gr.dorbeno.sfa.screens.list

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class CancellationReceiverFactory(private val model: ListViewModel) : () -> BroadcastReceiver {
    override fun invoke() = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.run {
                model.newCancellationMessage(this)
            }
        }
    }
}
