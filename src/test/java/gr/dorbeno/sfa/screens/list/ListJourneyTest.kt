/*
 * Drives the app under Robolectric from the inherited signed-in main screen into the customer
 * list, opened from the drawer through ListSteps.open, and checks which customer names the
 * rendered views show. Search types into the list's search dialog and then polls, since the filter
 * runs only once the input has been idle.
 */
package gr.dorbeno.sfa.screens.list

import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Lists from the drawer menu, their rows from the local database after the sync download. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ListJourneyTest : JobStart() {

    @Test
    fun customerListShowsTheDownloadedCustomers() {
        val main = signedIn()
        val list = ListSteps.open(main, "Customers", "Customer list", "Hotel Aigaio")
        fun shows(text: String) = Journey.texts(list.window.decorView).contains(text)
        assertTrue(shows("Kafeteria Athina") && shows("Mini Market Olympos"))
        Journey.print(list, "ListScreen")
    }

    @Test
    fun theSearchFieldFiltersTheCustomerList() {
        val list = ListSteps.open(signedIn(), "Customers", "Customer list", "Hotel Aigaio")
        // the definition's first field: name or code
        ListSteps.search(list, "olympos")
        fun shows(text: String) = Journey.texts(list.findViewById(R.id.genericfragment_container)!!).contains(text)
        // Polled with waitFor rather than asserted at once, so the idle delay in ListSteps.search
        // has passed before the texts are read.
        Journey.waitFor("only the matching customer shows") { shows("Mini Market Olympos") && !shows("Hotel Aigaio") }
        assertTrue(!shows("Kafeteria Athina"))
    }
}
