/*
 * Creates and opens customer records through the details screen, which is built from downloaded
 * definitions. A field is found by walking the window for the DetailItemWidget whose definition
 * has the given name, and its first EditText receives the text. save clicks the screen's action
 * whose command is SAVE. Results are checked on the screen, in its latest toast and in the test
 * server's Customers table file. One test restarts the server with edited assets, so the app
 * downloads a changed customer screen.
 */
package gr.dorbeno.sfa.screens.details

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.github.clans.fab.FloatingActionButton
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sfaserver.SyncServer
import java.io.File
import java.nio.file.Files

/** Record details from their definitions, saved locally and sent to the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class DetailsJourneyTest : JobStart() {

    @Test
    fun newCustomerIsSavedListedAndSentToTheServer() {
        val main = signedIn()
        Journey.menu(main, "Customers", "New customer")
        val details = Journey.next(main, DetailsScreen::class.java)
        type(details, "Name", "Taverna Thalassa")
        type(details, "City", "Volos")
        save(details)
        // A successful save finishes the screen.
        Journey.waitFor("the screen closes after the save") { details.isFinishing }
        // The upload happens asynchronously, so the server's file is polled.
        Journey.waitFor("the server has the customer") { File(server.dataDir(), "tables/Customers.json").readText().contains("Taverna Thalassa") }

        val list = customerList(main)
        Journey.waitFor("the new customer is listed") { shows(list, "Taverna Thalassa") }
    }

    @Test
    fun aRequiredFieldLeftEmptyBlocksTheSaveWithTheFormsMessage() {
        val main = signedIn()
        Journey.menu(main, "Customers", "New customer")
        val details = Journey.next(main, DetailsScreen::class.java)
        type(details, "City", "Volos")
        save(details)
        // The message must name the empty field and a count of 1.
        Journey.waitFor("the form's message shows") { shown(details).any { it.contains("Name") && it.contains("1") } }
        assertFalse(details.isFinishing)
        // No customer with the typed city may reach the server.
        assertFalse(File(server.dataDir(), "tables/Customers.json").readText().contains("Volos"))
    }

    @Test
    fun aDownloadedCustomerScreenWhoseButtonNamesAnIconThisVersionLacksOpensWithThatButton() {
        // Adds a floating-button command type and an icon name to the NewOrder action of the
        // customer details definition.
        val assets = Journey.assetsWith("anew/customers/details.vwd") {
            it.replace("actionName=\"NewOrder\"", "actionName=\"NewOrder\" commandType=\"fab\" icon=\"ICON_cart_plus\"")
        }
        server.stop()
        // Port 0 lets the system choose a free port. The new server serves the edited assets from
        // a fresh temporary directory.
        server = SyncServer.start(0, Files.createTempDirectory("sfa-server").toFile(), assets).quiet(true)
        val list = ListSteps.open(signedIn(), "Customers", "Customer list", "Kafeteria Athina")
        ListSteps.row(list, "Kafeteria Athina").performClick()
        val customer = Journey.next(list, DetailsScreen::class.java)
        // The customer's floating button must show, labelled "New order".
        Journey.waitFor("the customer's button shows") { ListSteps.find(customer.window.decorView, FloatingActionButton::class.java)?.labelText == "New order" }
    }

    private fun customerList(main: MainActivity) = ListSteps.open(main, "Customers", "Customer list")

    private fun shows(list: Activity, text: String) = Journey.texts(list.window.decorView).contains(text)

    private fun widget(details: Activity, name: String): DetailItemWidget {
        var found: DetailItemWidget? = null
        Journey.waitFor("the field $name shows") {
            fun walk(v: View) {
                // Keeps the last match in walk order, and the wait keeps polling until the widget
                // exists.
                if (v is DetailItemWidget && v.definition?.name == name) found = v
                if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
            }
            walk(details.window.decorView)
            found != null
        }
        return found!!
    }

    private fun type(details: Activity, name: String, text: String) {
        // A depth-first search for the first EditText inside the widget.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(widget(details, name))!!.setText(text)
        Journey.idle()
    }

    private fun save(details: DetailsScreen) {
        shadowOf(details).clickMenuItem(details.vm.actions.first { it.command == "SAVE" }.id)
        Journey.idle()
    }

    /** The screen's texts and its latest message: a screen without a coordinator layout shows its messages as toasts. */
    private fun shown(details: Activity): List<String> =
        Journey.texts(details.window.decorView) + listOfNotNull(ShadowToast.getTextOfLatestToast()?.toString())
}
