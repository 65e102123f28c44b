/*
 * Singleton supplier returning a fixed note that a new intent arrived.
 */
package gr.dorbeno.sfa.activities.pos

internal object POSActivityOnNewIntentClosure : Function0<String> {
    override fun invoke() = "got new intent"
}
