package gr.dorbeno.sfa.activities.sync

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.app.SFAApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The sync screen's download and upload, from the main screen as the user runs them; a later download returns what an upload sent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SyncJourneyTest : JobStart() {

    private fun rows(sql: String) = runBlocking { SFAApplication.dm.loadQuery(sql).getOrThrow }

    /** The sync screen as the dashboard's download / upload button starts it (MainScreenCommand.StartSync). */
    private fun syncScreen(main: MainActivity, upload: Boolean): SyncActivity {
        main.startActivity(SyncActivity.getIntent(main, upload))
        return Journey.next(main, SyncActivity::class.java)
    }

    private fun ended(sync: SyncActivity, name: String) = Journey.waitFor("$name ends", 120) {
        WorkManager.getInstance(sync).getWorkInfosForUniqueWork(name).get().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } }
    }

    private fun localCustomer(id: String, name: String) = runBlocking {
        val dm = SFAApplication.dm
        dm.execute("insert into Customers (CustomerId, CompanyId, Code, Name, RecordStatus) values (?, ?, ?, ?, -1)",
            arrayOf(id, dm.getCompanyId().toString(), name.take(4), name)).getOrThrow
    }

    @Test
    fun uploadPostsTheLocallyCreatedRecordsAndMarksThemSent() {
        val main = Journey.signIn(server)
        localCustomer("7c1a2b3c-0000-4000-8000-000000000001", "Bakery Delta")
        localCustomer("7c1a2b3c-0000-4000-8000-000000000002", "Kiosk Epsilon")

        val sync = syncScreen(main, true)
        Journey.waitFor("the records to send show") { sync.findViewById<View>(R.id.sync_dashboard_start)?.isEnabled == true }
        Journey.print(sync, "SyncActivity")
        Journey.click(sync, R.id.sync_dashboard_start)
        ended(sync, "sfa_upload_sync")
        Journey.idle()
        Journey.print(sync, "SyncActivity")

        val sent = File(server.dataDir(), "tables/Customers.json").readText()
        assertTrue(sent.contains("Bakery Delta") && sent.contains("Kiosk Epsilon"))
        assertEquals(listOf("6", "6"), rows("select RecordStatus from Customers where Name in ('Bakery Delta', 'Kiosk Epsilon')").map { it["RecordStatus"] })

        // the next download replaces the live database with the server's rows: the sent records come back from it
        Journey.back(sync, main) // its view model stops following the sync events that the next test's screen awaits
        val again = Journey.download(main)
        assertEquals(2, rows("select Name from Customers where Name in ('Bakery Delta', 'Kiosk Epsilon')").size)
        Journey.back(again, main)
    }

    @Test
    fun aLaterDownloadBringsTheServersChangedRow() {
        val main = Journey.signIn(server)
        Journey.back(Journey.download(main), main)
        // on the server a customer is renamed
        val customers = File(server.dataDir(), "tables/Customers.json")
        customers.writeText(customers.readText().replace("Mini Market Olympos", "Mini Market Nea"))
        Journey.back(Journey.download(main), main)
        assertEquals(listOf("Mini Market Nea"), rows("select Name from Customers where Code = 'C0002'").map { it["Name"] })
    }

    /** The rows of the sync screen's progress list that show, as (title, error) pairs. */
    @Test
    fun theSettingsDownloadKeepsACompanyNameWithAnApostrophe() {
        val dir = server.dataDir()
        server.stop()
        File(dir, "tables/ServerConfigs.json").let { it.writeText(it.readText().replace("Demo Trading S.A.", "O'Neil Foods")) }
        server = sfaserver.SyncServer.start(0, dir).quiet(true)
        signedIn()
        assertEquals("O'Neil Foods", rows("select Description from Configs").single()["Description"])
    }

    private fun progressRows(sync: SyncActivity): List<Pair<String, String?>> {
        val list = sync.findViewById<RecyclerView>(R.id.sync_display_list)?.also { Journey.laidOut(it, 20000) } ?: return listOf()
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            row.findViewById<TextView>(R.id.list_item_download_title)!!.text.toString() to
                row.findViewById<TextView>(R.id.list_item_download_error)!!.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        }
    }

    /** The sync dashboard's download of everything, started on the sync screen as the user does (the job keeps running). */
    private fun startDownload(main: MainActivity): SyncActivity {
        Journey.syncDashboard(main).dialog!!.findViewById<View>(R.id.sync_dash_download_button)!!.performClick()
        val sync = Journey.next(main, SyncActivity::class.java)
        // the screen shows its progress while it loads, then the selection
        Journey.waitFor("the download selection shows") { (sync.findViewById<RecyclerView>(R.id.sync_dashboard_list)?.childCount ?: 0) > 0 }
        sync.findViewById<RecyclerView>(R.id.sync_dashboard_list)!!.getChildAt(0).performClick()
        Journey.waitFor("the download can start") { sync.findViewById<View>(R.id.sync_dashboard_start)!!.isEnabled }
        Journey.click(sync, R.id.sync_dashboard_start)
        return sync
    }

    @Test
    fun downloadThatFailsAnEntityKeepsTheOldDataAndShowsTheError() {
        val main = signedIn()
        // on the server a customer is renamed, and the items' data can no longer be read
        val tables = File(server.dataDir(), "tables")
        File(tables, "Customers.json").let { it.writeText(it.readText().replace("Kafeteria Athina", "Kafeteria Nea")) }
        File(tables, "Items.json").writeText("[{")

        val sync = startDownload(main)

        // the items' row shows the failure; a tap on it shows the server's error
        Journey.waitFor("the items fail", 120) { progressRows(sync).any { it.first == "Items" } && sync.vm.state.value.toString().contains("RETRY") }
        val list = sync.findViewById<RecyclerView>(R.id.sync_display_list)!!
        progressRows(sync).indexOfFirst { it.first == "Items" }.let { list.getChildAt(it).performClick() }
        Journey.waitFor("the error shows") { progressRows(sync).first { it.first == "Items" }.second?.contains("Items.json") == true }
        Journey.print(sync, "SyncActivity")

        // the user stops the download: the screen says so, and the live database keeps its data
        Journey.click(sync, R.id.sync_display_cancel)
        ended(sync, "sfa_download_sync_once")
        Journey.waitFor("the screen tells of the stop") { sync.findViewById<TextView>(R.id.sync_display_message)?.text?.isNotBlank() == true }
        Journey.print(sync, "SyncActivity")
        assertEquals(listOf("Kafeteria Athina"), rows("select Name from Customers where Code = 'C0001'").map { it["Name"] })
        assertEquals(listOf("12"), rows("select count(*) as n from Items").map { it["n"] })
        Journey.back(sync, main)
    }

    @Test
    fun downloadThatEndsInFailureShowsWhy() {
        val main = signedIn()
        // the server takes the user's companies away: the download finds no profile to fetch
        val users = File(server.dataDir(), "users.json")
        users.writeText(users.readText().replace(Regex("\"Profiles\"\\s*:\\s*\\[[^\\]]*\\]"), "\"Profiles\": []"))
        val sync = startDownload(main)
        ended(sync, "sfa_download_sync_once")
        Journey.waitFor("the screen tells why") { sync.findViewById<TextView>(R.id.sync_display_message)?.text?.isNotBlank() == true }
        Journey.print(sync, "SyncActivity")
        assertEquals(listOf("12"), rows("select count(*) as n from Items").map { it["n"] })
        Journey.back(sync, main)
    }
}
