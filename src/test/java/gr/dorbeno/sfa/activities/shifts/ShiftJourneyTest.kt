/*
 * Makes the work shift mandatory on the sync server, then drives the main screen. Commands are
 * refused until a shift starts, and the shift dialog from the options menu starts a shift with
 * mileage, notes and transport means; opening it again ends the shift. mandatoryShiftsOnServer
 * must run before signedIn, because it stops and restarts the server with edited files that the
 * download then serves. Each test then checks the row that the app sent to the server's
 * WorkShiftLog table.
 */
package gr.dorbeno.sfa.activities.shifts

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.google.android.material.textfield.TextInputLayout
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.main.model.ShiftState
import gr.dorbeno.sfa.activities.shifts.fragments.ShiftDialog
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.screens.details.DetailsScreen
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sfaserver.SyncServer
import java.io.File

/** The work shift from the main screen's options menu; with the shift mandatory, commands wait for its start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ShiftJourneyTest : JobStart() {

    /** The company's back office makes the work shift mandatory and keeps a transport means, which the download serves. */
    private fun mandatoryShiftsOnServer() {
        // The data directory is read before stopping, so the restarted server serves the same
        // files with the edits.
        val dir = server.dataDir()
        server.stop()
        val configs = File(dir, "tables/ServerConfigs.json")
        // Changes EnableWorkshifts from 0 to 1 and appends MandatoryWorkshiftForEntries. The regex
        // allows any spacing around the colon, and without a matching 0 setting the text stays
        // unchanged.
        configs.writeText(configs.readText().replace(Regex("\"EnableWorkshifts\"\\s*:\\s*0"), "\"EnableWorkshifts\":1,\"MandatoryWorkshiftForEntries\":1"))
        // A single transport means whose validity range spans the run, so it is the one entry the
        // spinner offers.
        File(dir, "tables/ResTransportMeans.json").writeText("""[{"ResTransportMeansId":"5a1e0000-0000-0000-0000-000000000801",
            "Description":"Van 2","active":1,"fromDate":"2020-01-01T00:00:00","toDate":"2099-12-31T00:00:00"}]""")
        val entities = File(dir, "entities.json")
        // Removes the entities array's closing bracket and appends a ResTransportMeans entry, so
        // the new table is among the entities the server lists.
        entities.writeText(entities.readText().trim().removeSuffix("]") + """,{"Name":"ResTransportMeans","GlxEntityName":"ResTransportMeans",
            "PageSize":200,"SyncAllProfiles":false,"Group":"user","Key":"ResTransportMeansId"}]""")
        // Port 0 takes a fresh free port. The field is reassigned so the rest of the test talks to
        // the restarted server.
        server = SyncServer.start(0, dir).quiet(true)
    }

    /** The work shift's dialog from the options menu, once it has loaded. */
    private fun shiftDialog(main: gr.dorbeno.sfa.activities.main.MainActivity): View {
        // The option counts as opened once a fragment tagged ShiftDialog exists and is not being
        // removed.
        Journey.option(main, R.id.action_work_shift, "the shift dialog opens") { main.supportFragmentManager.findFragmentByTag(ShiftDialog.TAG)?.isRemoving == false }
        // Fields are filled only after the view model's state has a value, so the dialog's views
        // hold loaded data.
        Journey.waitFor("the shift dialog loads") { (main.supportFragmentManager.findFragmentByTag(ShiftDialog.TAG) as? ShiftDialog)?.vm?.state?.value != null }
        return (main.supportFragmentManager.findFragmentByTag(ShiftDialog.TAG) as ShiftDialog).requireView()
    }

    @Test
    fun mandatoryShiftStartIsSentAndOpensTheCommands() {
        mandatoryShiftsOnServer()
        val main = signedIn()
        // NotStarted is awaited first; the refusal check below relies on the shift being known and
        // not yet begun.
        Journey.waitFor("the shift can start") { main.vm.shiftState.value == ShiftState.NotStarted }
        Journey.menu(main, "Appointments", "New appointment")
        // The toast, together with no started activity on the next line, shows that the command
        // was blocked.
        Journey.waitFor("the command is refused") { ShadowToast.showedToast("Please start your work shift before doing anything else") }
        assertNull(shadowOf(main).peekNextStartedActivity())

        val dialog = shiftDialog(main)
        // one field after the other, as a user fills them in
        dialog.findViewById<EditText>(R.id.mileage_start)!!.setText("1200")
        Journey.idle()
        dialog.findViewById<TextInputLayout>(R.id.notes)!!.editText!!.setText("van 2, north route")
        Journey.idle()
        // Index 0 selects Van 2, the only transport means. The spinner is then measured and laid
        // out so it has a size, as a shown one would.
        dialog.findViewById<Spinner>(R.id.transportation)!!.apply {
            setSelection(0)
            measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
            layout(0, 0, 600, 100)
        }
        Journey.idle()
        dialog.findViewById<View>(R.id.save)!!.performClick()
        Journey.waitFor("the shift starts") { main.vm.shiftState.value == ShiftState.Started }

        // The app's queued job for WorkShiftLog holds the id that was generated for the shift, and
        // the uploaded row must carry the same id.
        val job = runBlocking { SFAApplication.dm.loadSingleLineQuery("select EntityID from GalaxyJobs where EntityName = 'WorkShiftLog'").getOrThrow }
        val sent = JSONArray(File(server.dataDir(), "tables/WorkShiftLog.json").readText()).getJSONObject(0)
        // Id, start mileage, notes and transport means are compared as strings; MilageStart and
        // the other keys are the server's field names as spelled.
        assertEquals(listOf(job["EntityID"], "1200", "van 2, north route", "5a1e0000-0000-0000-0000-000000000801"),
            listOf("WorkShiftLogId", "MilageStart", "Notes", "TransportMeansId").map { sent.get(it).toString() })

        Journey.menu(main, "Appointments", "New appointment")
        Journey.next(main, DetailsScreen::class.java)
    }

    @Test
    fun startedShiftEndsWithItsMileage() {
        mandatoryShiftsOnServer()
        val main = signedIn()
        Journey.waitFor("the shift can start") { main.vm.shiftState.value == ShiftState.NotStarted }
        shiftDialog(main).apply {
            findViewById<EditText>(R.id.mileage_start)!!.setText("1200")
            Journey.idle()
            findViewById<Spinner>(R.id.transportation)!!.apply { setSelection(0); measure(600, 100); layout(0, 0, 600, 100) }
            Journey.idle()
            findViewById<View>(R.id.save)!!.performClick()
        }
        Journey.waitFor("the shift starts") { main.vm.shiftState.value == ShiftState.Started }

        // Opening the dialog again while the shift runs shows the end mileage field, which the
        // assert checks.
        val end = shiftDialog(main)
        assertEquals(View.VISIBLE, end.findViewById<View>(R.id.mileage_end)!!.visibility)
        end.findViewById<EditText>(R.id.mileage_end)!!.setText("1260")
        Journey.idle()
        end.findViewById<View>(R.id.save)!!.performClick()
        // Ending the shift returns the state to NotStarted.
        Journey.waitFor("the shift ends") { main.vm.shiftState.value == ShiftState.NotStarted }
        val sent = JSONArray(File(server.dataDir(), "tables/WorkShiftLog.json").readText())
        // The server table still holds one row, carrying 1200, 1260 and a Finish field, so the end
        // was recorded on the same shift.
        assertEquals(1, sent.length())
        assertEquals(listOf("1200", "1260", true), sent.getJSONObject(0).run { listOf(get("MilageStart").toString(), get("MilageFinish").toString(), has("Finish")) })
    }
}
