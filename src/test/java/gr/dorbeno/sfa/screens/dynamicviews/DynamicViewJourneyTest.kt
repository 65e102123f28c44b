/*
 * Opens Customer views from the main menu, picks "Open items" in the server-supplied picker, and
 * waits for the view screen to show one of its rows. The test finds the picker as the
 * "comboPicker" dialog fragment and clicks its list item directly.
 */
package gr.dorbeno.sfa.screens.dynamicviews

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The customer views the server lists; the picked one shows its metadata and rows in DynamicViewScreen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class DynamicViewJourneyTest : JobStart() {

    @Test
    fun pickedViewShowsItsRows() {
        val main = signedIn()

        Journey.menu(main, "Reports and analysis", "Customer views")
        // The picker is shown asynchronously, so the test polls for its dialog before reading the
        // list.
        Journey.waitFor("the views list shows") { (main.supportFragmentManager.findFragmentByTag("comboPicker") as? DialogFragment)?.dialog?.isShowing == true }
        val list = ((main.supportFragmentManager.findFragmentByTag("comboPicker") as DialogFragment).dialog as AlertDialog).listView
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Printing the names in the failure message shows which views the server actually offered.
        assertTrue(names.toString(), names.contains("Open items"))
        val at = names.indexOf("Open items")
        // The row view is built from the adapter at that position, so the click works without
        // waiting for layout.
        list.performItemClick(list.adapter.getView(at, null, list), at, 0)
        val screen = Journey.next(main, DynamicViewScreen::class.java)
        Journey.waitFor("the rows show") { Journey.texts(screen.window.decorView).any { it.contains("INV-0001") } }
        Journey.print(screen, "DynamicViewScreen")
    }
}
