/*
 * Models two kinds of side widget as a sealed set, so a `when` over SideWidget must handle both: a
 * sales bar chart with its labels, or a custom dashboard view built from a definition, a data row
 * and a layout.
 */
package gr.dorbeno.sfa.main.model

import com.github.mikephil.charting.data.BarData
import gr.dorbeno.sfa.commands.appcommands.WidgetInfo
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview.CustomDashboardViewDefinition
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview.CustomViewLayout

sealed class SideWidget {
    /**
     * barData is nullable and error defaults to null, so a Sales value can hold labels with a
     * chart, without one, or with an error message.
     */
    data class Sales(val labels: List<String>, val barData: BarData?, val error: String? = null) : SideWidget()
    data class Widget(
        val info: WidgetInfo,
        val definition: CustomDashboardViewDefinition,
        val data: CursorRow,
        val currentLayout: CustomViewLayout
    ) : SideWidget()
}
