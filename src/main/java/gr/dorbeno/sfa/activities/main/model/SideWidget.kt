/*
 * Models each kind of side widget as a closed set of cases, so a when over SideWidget or its
 * nested Weather can cover every case without an else branch.
 */
package gr.dorbeno.sfa.activities.main.model

import com.github.mikephil.charting.data.BarDataSet
import gr.dorbeno.sfa.commands.appcommands.WidgetInfo
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview.CustomDashboardViewDefinition
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview.CustomViewLayout

sealed class SideWidget {

    data class Widget(val info: WidgetInfo, val definition: CustomDashboardViewDefinition, val data: CursorRow, val currentLayout: CustomViewLayout) : SideWidget()

    data class Sales(val labels: List<String>, val barData: BarDataSet?, val error: String? = null) : SideWidget()

    /**
     * The four Weather objects are singleton states that carry no data, and only Info holds values
     * to display.
     */
    sealed class Weather : SideWidget() {
        object Loading : Weather()
        object NoPermission : Weather()
        object NoLocation : Weather()
        object NoInternet : Weather()
        data class Info(val icon: Int, val description: String, val time: String, val temperature: String, val city: String) : Weather()
    }
}
