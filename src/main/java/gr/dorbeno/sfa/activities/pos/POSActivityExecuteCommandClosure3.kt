/*
 * Renders the whole refund intent as text through Intent.toString for logging.
 */
package gr.dorbeno.sfa.activities.pos

import android.content.Intent

internal class POSActivityExecuteCommandClosure3(
    private val refundIntent: Intent,
) : Function0<String> {
    override fun invoke() = refundIntent.toString()
}
