/*
 * Gives the new intent's data string, with a fixed fallback when intent or data is null.
 */
package gr.dorbeno.sfa.activities.pos

import android.content.Intent

internal class POSActivityOnNewIntentClosure2(
    private val intent: Intent?,
) : Function0<String> {
    override fun invoke() = intent?.dataString ?: "no intent data though"
}
