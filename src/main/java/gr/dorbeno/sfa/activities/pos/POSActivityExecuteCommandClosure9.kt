/*
 * Returns the void intent's data URI string, or an empty string when absent.
 */
package gr.dorbeno.sfa.activities.pos

import android.content.Intent

internal class POSActivityExecuteCommandClosure9(
    private val voidIntent: Intent,
) : Function0<String> {
    override fun invoke() = voidIntent.dataString ?: ""
}
