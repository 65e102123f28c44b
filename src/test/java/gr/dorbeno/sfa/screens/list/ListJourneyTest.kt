package gr.dorbeno.sfa.screens.list

import android.os.Looper
import androidx.fragment.app.DialogFragment
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** J9: lists from the drawer menu, their rows from the local database after the sync download. */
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
        shadowOf(list).clickMenuItem(R.id.action_dashlistitem_search)
        Journey.idle()
        val search = list.supportFragmentManager.findFragmentByTag("SearchDialogFragment") as DialogFragment
        // the definition's first field: name or code
        ListSteps.edits(search.dialog!!.window!!.decorView).first().setText("olympos")
        // the search runs once the input has been idle for a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        fun shows(text: String) = Journey.texts(list.findViewById(R.id.genericfragment_container)!!).contains(text)
        Journey.waitFor("only the matching customer shows") { shows("Mini Market Olympos") && !shows("Hotel Aigaio") }
        assertTrue(!shows("Kafeteria Athina"))
    }
}
