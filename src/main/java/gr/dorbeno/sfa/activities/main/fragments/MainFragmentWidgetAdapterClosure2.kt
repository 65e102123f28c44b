/*
 * Singleton factory that returns a fresh WidgetAdapter on every invocation.
 */
package gr.dorbeno.sfa.activities.main.fragments

import gr.dorbeno.sfa.activities.main.adapters.WidgetAdapter

internal object MainFragmentWidgetAdapterClosure2 : () -> WidgetAdapter {

	override fun invoke() = WidgetAdapter()
}
