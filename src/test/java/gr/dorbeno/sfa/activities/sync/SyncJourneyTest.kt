package gr.dorbeno.sfa.activities.sync

import android.view.View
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

/** J32: the sync screen's upload, from the main screen as the user runs it; a later download returns what was sent. */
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
        Journey.back(sync, main)
        Journey.download(main)
        assertEquals(2, rows("select Name from Customers where Name in ('Bakery Delta', 'Kiosk Epsilon')").size)
    }
}
