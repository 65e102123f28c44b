/*
 * Callback forwarding each invocation to the activity's payTypeSelectionChanged.
 */
package gr.dorbeno.sfa.activities.pos

internal class POSActivityPayTypeAdapterClosure2x1(
    private val activity: POSActivity,
) : Function0<Unit> {
    override fun invoke() = activity.payTypeSelectionChanged()
}
