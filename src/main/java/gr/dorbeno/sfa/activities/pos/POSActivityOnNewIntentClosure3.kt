/*
 * Gives the new intent's toString text, or a fixed fallback when the intent is null.
 */
package gr.dorbeno.sfa.activities.pos

import android.content.Intent

internal class POSActivityOnNewIntentClosure3(
    private val intent: Intent?,
) : Function0<String> {
    override fun invoke() = intent?.toString() ?: "no intent though"
}
