package gr.dorbeno.sfa.activities.main

import android.widget.TextView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.ui.dialog.GenericDialog
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The drawer header names the user; the licence: under the collection module a sales command of the drawer is refused with its message. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LicenceJourneyTest : JobStart() {

    @Test
    fun salesCommandIsRefusedUnderTheCollectionModule() {
        val main = Journey.workday(server, module = 2)
        // the drawer's header: the demo user, the company's salesperson
        Journey.waitFor("the drawer header shows the user") {
            listOf(R.id.drawer_full_name, R.id.drawer_username).map { main.findViewById<TextView>(it)!!.text.toString() } == listOf("Demo User", "Demo User")
        }
        Journey.menu(main, "Sales", "New order")
        Journey.waitFor("the command is refused") {
            main.supportFragmentManager.fragments.any { it is GenericDialog && it.dialog?.isShowing == true &&
                Journey.texts(it.dialog!!.window!!.decorView).any { t -> t.contains("This function is not included in the licence") } }
        }
        assertNull(shadowOf(main).peekNextStartedActivity())
        // a command of the collection module opens
        ListSteps.open(main, "Customers", "Customer list")
    }
}
