/*
 * Lets a GridLayoutManager ask the WidgetAdapter how many columns the item at each position spans.
 */
package gr.dorbeno.sfa.main.fragments

import androidx.recyclerview.widget.GridLayoutManager
import gr.dorbeno.sfa.main.adapters.WidgetAdapter

class FirstScreenFragmentSetupDashboardsClosure internal constructor(private val adapter: WidgetAdapter) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int = adapter.getSpanSize(position)
}
