/*
 * Opens Hotel Aigaio from the customer list and picks the INSIGHTS action from its details menu.
 * It then chooses the Summary insight type in the dialog and waits for the server's text in the
 * output view. Every step waits on state that is set asynchronously: first the details view
 * model's actions, then the dialog fragment's view, then its offered types, and last the output
 * text.
 */
package gr.dorbeno.sfa.activities.reports.dialogs

import android.widget.TextView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.screens.details.DetailsScreen
import gr.dorbeno.sfa.screens.list.ListSteps
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The insights of a customer, from the customer's details, as the server writes them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class InsightsJourneyTest : JobStart() {

    @Test
    fun theCustomersSummaryShowsTheServersText() {
        val list = ListSteps.open(signedIn(), "Customers", "Customer list", "Hotel Aigaio")
        ListSteps.row(list, "Hotel Aigaio").performClick()
        val details = Journey.next(list, DetailsScreen::class.java)
        // The menu item is clicked by the action's id, which is only known once the view model's
        // actions include INSIGHTS.
        Journey.waitFor("the details' actions are in") { details.vm.actions.any { it.command == "INSIGHTS" } }
        shadowOf(details).clickMenuItem(details.vm.actions.first { it.command == "INSIGHTS" }.id)
        // The fragment is looked up by tag and cast with as?, so the wait stays false until the
        // dialog is added and its view exists.
        Journey.waitFor("the insights dialog shows") { (details.supportFragmentManager.findFragmentByTag(InsightsDialog.TAG) as? InsightsDialog)?.view != null }
        val insights = details.supportFragmentManager.findFragmentByTag(InsightsDialog.TAG) as InsightsDialog
        // The search runs over the dialog's own window decor view, not the activity's, because the
        // dialog's views live in a separate window.
        Journey.waitFor("the insight types are offered") { ListSteps.find(Journey.laidOut(insights.dialog!!.window!!.decorView), TextView::class.java, "Summary") != null }
        ListSteps.find(Journey.laidOut(insights.dialog!!.window!!.decorView), TextView::class.java, "Summary")!!.performClick()
        val output = insights.requireView().findViewById<TextView>(R.id.insights_output)!!
        // Name: Hotel Aigaio in the output shows that the server's answer for this customer has
        // arrived.
        Journey.waitFor("the server's summary shows") { output.text.contains("Name: Hotel Aigaio") }
        Journey.print(details, "InsightsDialog: " + output.text)
    }
}
