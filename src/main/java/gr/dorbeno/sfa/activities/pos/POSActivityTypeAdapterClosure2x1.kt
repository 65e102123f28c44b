/*
 * Callback forwarding each invocation to the activity's typeSelectionChanged.
 */
package gr.dorbeno.sfa.activities.pos

internal class POSActivityTypeAdapterClosure2x1(
    private val activity: POSActivity,
) : Function0<Unit> {
    override fun invoke() = activity.typeSelectionChanged()
}
