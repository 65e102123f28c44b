/*
 * Exercises the ex-van day that the main screen's options menu drives, against the test's sync
 * server and the app's local database. startedUse() is the shared opening: it sets the ex-van
 * licence, chooses the company again, opens the initial load list and accepts it. It then hands
 * that screen's result back to the main screen by hand, returning only once the state is Started.
 * The tests check the local use tables, the records the server writes into its data directory, and
 * the icons on the action bar. loads() and count() read the local database directly through
 * blocking queries.
 */
package gr.dorbeno.sfa.activities.main

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.model.ExVanState
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.data.prefs.AppPreferences
import gr.dorbeno.sfa.screens.list.ListScreen
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.ui.dialog.GenericDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The ex-van day from the main screen's options menu: the start of use through the initial load, the stop of use. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ExVanJourneyTest : JobStart() {

    /**
     * Only rows with a positive initial load are kept, cast to whole numbers and sorted ascending.
     * The result can then be compared with a fixed list such as 80, 120, 300.
     */
    private fun loads() = runBlocking {
        SFAApplication.dm.loadQuery("select cast(InitialLoad as int) Load from UseItemBalance where InitialLoad > 0 order by 1").getOrThrow.map { it["Load"] }
    }
    /**
     * The table name is put into the SQL as given; the tests pass only fixed names.
     */
    private fun count(table: String) = runBlocking { SFAApplication.dm.loadScalar("select count(*) from $table").getOrThrow }

    /** The resource of the icon that an item of the main screen's action bar shows (none when hidden). */
    private fun icon(main: MainActivity, id: Int) = Journey.idle().let {
        // Journey.idle() runs before the lookup, and the item is then found on the action bar's
        // Toolbar. A missing item also gives null; a visible one gives the resource its icon was
        // created from, as Robolectric's shadow records it.
        main.findViewById<androidx.appcompat.widget.Toolbar>(androidx.appcompat.R.id.action_bar)!!.menu.findItem(id)
            ?.takeIf { it.isVisible }?.let { shadowOf(it.icon).createdFromResId }
    }

    /** Signs in under the ex-van licence and starts the use through the initial load. */
    private fun startedUse(): MainActivity {
        val main = signedIn()
        Journey.setModule(1, xVan = 1)
        Journey.chooseCompany(main) // the company saved again: the main screen reads its ex-van licence
        // Waiting for NotStarted first makes sure the licence has been read before the option is
        // pressed.
        Journey.waitFor("the ex-van use can start") { main.vm.exVanState.value is ExVanState.NotStarted }
        // The option counts as done only once the next started activity is a ListScreen, which is
        // the initial load list.
        Journey.option(main, R.id.action_ex_van, "the initial load opens") {
            shadowOf(main).peekNextStartedActivity()?.component?.className == ListScreen::class.java.name
        }
        val initial = Journey.next(main, ListScreen::class.java)
        // The rows are awaited before one is read, since the list fills after the screen opens.
        Journey.waitFor("the items to load show") { Journey.texts(initial.window.decorView).contains("Coffee 500g") }
        // each item's load is the stock of the chosen warehouse
        assertEquals(listOf("Coffee 500g", "IT001", "120.0"), Journey.texts(ListSteps.row(initial, "Coffee 500g")))
        // ACCEPT_LOAD is found by name among the list's commands, and its menu id is clicked
        // through the shadow.
        shadowOf(initial).clickMenuItem(initial.vm.listCommand.actions.first { it.command == "ACCEPT_LOAD" }.id)
        Journey.waitFor("the use starts") { initial.isFinishing }
        Journey.back(initial, main)
        // Robolectric hands no activity result back on its own, so the list's result is delivered
        // by hand: result code 1 (RESULT_FIRST_USER) and no data.
        shadowOf(main).receiveResult(initial.intent, 1, null)
        Journey.waitFor("the use shows as started") { main.vm.exVanState.value is ExVanState.Started }
        return main
    }

    @Test
    fun theStartedUseOfAUserWhoseNameHasAnUnderscoreIsFoundByItsSettingName() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = AppPreferences(app)
        // The user name contains an underscore. The check is that the ex-van flag saved for this
        // user is found again through its setting key.
        prefs.lastUser = "sales_01"
        prefs.exVanUse = true
        // resolve returns the stored value as text, which here is "true".
        assertEquals("true", prefs.resolve(app.getString(R.string.KEY_EX_VAN_USE)))
    }

    @Test
    fun startOfUseFillsTheUseTablesAndItsStopClearsThem() {
        val main = startedUse()
        // the warehouse's balances are the van's initial load
        assertEquals(listOf("80", "120", "300"), loads())

        // The dialog is looked up again at each call, since its fragment appears only after the
        // option is pressed.
        fun question() = main.supportFragmentManager.findFragmentByTag("MainActivity_dialog") as? GenericDialog
        Journey.option(main, R.id.action_ex_van, "the stop of use asks") { question()?.dialog?.isShowing == true }
        (question()!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Journey.waitFor("the use stops") { main.vm.exVanState.value is ExVanState.NotStarted }
        // All three use tables must be empty after the stop: item balances, customer balances and
        // return report data.
        assertEquals(listOf("0", "0", "0"), listOf("UseItemBalance", "UseCustomerBalance", "ExVanReturnReportData").map { count(it) })
    }

    @Test
    fun registerTransferIsKeptByTheServer() {
        val main = startedUse()
        Journey.option(main, R.id.action_ex_van_register_transfer, "the transfer is registered") {
            // This is an equality check with TransferSent, a particular Started state, rather than
            // a type check.
            main.vm.exVanState.value == ExVanState.Started.TransferSent
        }
        // The server keeps the transfer under its data directory. Its first record must carry the
        // action and the demo user.
        val sent = org.json.JSONArray(java.io.File(server.dataDir(), "tables/Transfers.json").readText()).getJSONObject(0)
        assertEquals(listOf("RegisterTransfer", "demo"), listOf(sent["Action"], sent["UserName"]))
        // Once the transfer is sent, the option's icon turns to the done icon.
        assertEquals(R.drawable.ic_assignment_turned_in, icon(main, R.id.action_ex_van_register_transfer))
    }

    @Test
    fun onlineReturnReportIsAnsweredAndShowsItsSuccess() {
        val main = signedIn()
        Journey.setModule(1, xVan = 1)
        Journey.chooseCompany(main)
        // Both the state and the end of loading are awaited, so the click is not made while the
        // main screen is still loading.
        Journey.waitFor("the report can be sent") { main.vm.exVanState.value == ExVanState.NotStarted.ReportReady && main.vm.loading.value != true }
        shadowOf(main).clickMenuItem(R.id.action_ex_van_online_report)
        Journey.waitFor("the report is answered") { main.vm.exVanState.value == ExVanState.NotStarted.ReportSuccess }
        val report = org.json.JSONArray(java.io.File(server.dataDir(), "tables/XVanReturns.json").readText()).getJSONObject(0)
        // IFNULL turns a null received column into an empty string, so the blank check below
        // covers both null and empty.
        val kept = runBlocking { SFAApplication.dm.loadSingleLineQuery("select jobId, IFNULL(received, '') received from ExVanReturnReportData").getOrThrow }
        assertEquals(listOf("Received", "demo"), listOf(report["Status"], report["UserName"]))
        assertEquals(false, kept["received"].isNullOrBlank())
        // After a successful report the option shows the same done icon as a sent transfer.
        assertEquals(R.drawable.ic_assignment_turned_in, icon(main, R.id.action_ex_van_online_report))
    }
}
