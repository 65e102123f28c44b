/*
 * Returns the refund intent's data URI string, or an empty string when absent.
 */
package gr.dorbeno.sfa.activities.pos

import android.content.Intent

internal class POSActivityExecuteCommandClosure4(
    private val refundIntent: Intent,
) : Function0<String> {
    override fun invoke() = refundIntent.dataString ?: ""
}
