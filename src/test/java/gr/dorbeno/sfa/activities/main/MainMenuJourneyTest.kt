/*
 * Checks the main screen's drawer and options menu after signing in. The sync server is started
 * and stopped by this class for each test rather than inherited. The test awaits the drawer
 * adapter's list, then matches its command items against a fixed list of area paths. The options
 * menu is built by hand through RoboMenu. The last step taps the drawer's company header and waits
 * for the company choice dialog.
 */
package gr.dorbeno.sfa.activities.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.adapters.MainMenuAdapter
import gr.dorbeno.sfa.activities.main.dialogs.ChooseCompanyDialog
import gr.dorbeno.sfa.activities.main.model.MainMenuItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu
import org.robolectric.annotation.Config
import sfaserver.SyncServer
import java.nio.file.Files

/** The main screen's drawer menu, built from the shipped anew/AppMenu.act. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MainMenuJourneyTest {

    /**
     * Set in startServer before every test and stopped in stopServer after it, so each test gets a
     * new temporary data directory.
     */
    private lateinit var server: SyncServer

    @Before
    fun startServer() {
        // The server is started on port 0 with output quieted.
        server = SyncServer.start(0, Files.createTempDirectory("sfa-server").toFile()).quiet(true)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Every area has a drawer item; the header's company opens the company choice; the options menu. */
    @Test
    fun drawerMenuListsEveryArea() {
        val main = Journey.signIn(server)
        val adapter = main.findViewById<RecyclerView>(R.id.drawer_menu)!!.adapter as MainMenuAdapter
        Journey.waitFor("the menu loads") { adapter.currentList.isNotEmpty() }
        val commands = adapter.currentList.filterIsInstance<MainMenuItem.Command>().map { it.command }
        val areas = listOf("customers/list", "customers/createnew", "items/", "orders/", "returns/", "collections/",
            "merch/", "opportunities/", "appoints/", "questionnaires/", "reports/", "dynamicviews", "webboards/",
            "flowcharts/", "messages/", "exvan/", "shifts/", "sync/", "settings/")
        // Areas that no command path contains are collected and compared with an empty list, so a
        // failure names the missing areas.
        assertEquals(listOf<String>(), areas.filter { area -> commands.none { it.contains(area) } })

        // Both menu callbacks run, create then prepare, so the visibility checked below is that of
        // the prepared menu.
        val options = RoboMenu(main).also { main.onCreateOptionsMenu(it); main.onPrepareOptionsMenu(it) }
        listOf(R.id.action_sync, R.id.action_settings, R.id.action_calendar).forEach { assertTrue(options.findItem(it).isVisible) }

        main.findViewById<View>(R.id.drawer_company)!!.performClick()
        Journey.waitFor("the company choice shows") { main.supportFragmentManager.fragments.any { it is ChooseCompanyDialog && it.dialog?.isShowing == true } }
    }
}
