package gr.dorbeno.sfa.screens.list

import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J9: lists from the drawer menu, their rows from the local database after the sync download. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ListJourneyTest : JobStart() {

    @Test
    fun customerListShowsTheDownloadedCustomers() {
        val main = signedIn()
        Journey.menu(main, "Customers", "Customer list")
        val list = Journey.next(main, ListScreen::class.java)
        fun shows(text: String) = Journey.texts(list.window.decorView).contains(text)
        Journey.waitFor("the customers show") { shows("Hotel Aigaio") }
        assertTrue(shows("Kafeteria Athina") && shows("Mini Market Olympos"))
        Journey.print(list, "ListScreen")
    }
}
