/*
 * Singleton factory that returns a fresh PlanAdapter on every invocation.
 */
package gr.dorbeno.sfa.activities.main.fragments

import gr.dorbeno.sfa.activities.main.adapters.PlanAdapter

internal object MainFragmentPlanAdapterClosure2 : () -> PlanAdapter {

	override fun invoke() = PlanAdapter()
}
