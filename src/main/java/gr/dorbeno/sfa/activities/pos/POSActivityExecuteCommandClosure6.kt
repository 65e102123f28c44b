/*
 * Returns the pay intent's data URI string, or an empty string when absent.
 */
package gr.dorbeno.sfa.activities.pos

import android.content.Intent

internal class POSActivityExecuteCommandClosure6(
    private val payIntent: Intent,
) : Function0<String> {
    override fun invoke() = payIntent.dataString ?: ""
}
