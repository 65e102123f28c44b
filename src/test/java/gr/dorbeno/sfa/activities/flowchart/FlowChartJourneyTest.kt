/*
 * Adds one child warehouse row to the server data, signs in, opens the warehouse structure chart
 * from the menu and checks that its texts include both "Main warehouse" and the new "Van 1". The
 * row is written before signedIn, so the sign-in's download brings it to the device along with the
 * rest.
 */
package gr.dorbeno.sfa.activities.flowchart

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The warehouse structure: the graph its definition's local queries build, from the user's warehouse down. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class FlowChartJourneyTest : JobStart() {

    @Test
    fun flowChartShowsItsNodes() {
        serverRows("Warehouses", listOf("""{"WarehouseId":"5fc10000-0000-4000-8000-000000000791","Code":"02","Description":"Van 1",""" +
                """"WarehouseParentId":"5fc10000-0000-4000-8000-000000000021","CompanyId":"5fc10000-0000-4000-8000-000000000002","CompanySiteId":"5fc10000-0000-4000-8000-000000000011"}"""))
        val main = signedIn()
        Journey.menu(main, "Reports and analysis", "Warehouse structure")
        val chart = Journey.next(main, FlowChartActivity::class.java)
        val graph = chart.findViewById<RecyclerView>(R.id.graphs)!!
        Journey.waitFor("the graph shows") { (graph.adapter?.itemCount ?: 0) > 0 }
        // RecyclerView creates child views only during layout; measuring and laying it out at 2000
        // by 2000 px gives the nodes room to be bound before their texts are read.
        graph.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        graph.layout(0, 0, 2000, 2000)
        val texts = Journey.print(chart, "FlowChartActivity")
        // The message is the full list of texts found, so a failure shows what the chart actually
        // displayed.
        assertTrue(texts.toString(), texts.contains("Main warehouse") && texts.contains("Van 1"))
    }
}
