package gr.dorbeno.sfa.activities.calendar

import com.google.android.material.tabs.TabLayout
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.calendar.fragments.CalendarDayFragment
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.screens.details.DetailsScreen
import gr.dorbeno.sfa.screens.document.DocumentSteps
import gr.dorbeno.sfa.screens.list.ListSteps
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.TextItemWidget
import gr.dorbeno.sfa.ui.dayview.DayView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import gr.dorbeno.sfa.main.PlanAppointmentScreenNoRoutes
import gr.dorbeno.sfa.maps.mapfragment.MapReportFragment
import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.preference.PreferenceManager
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import sfaserver.SyncServer
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId

/**
 * The calendar from the main screen's options menu; a new appointment through its definition from the day view, shown
 * in the day view and the agenda, dragged to another hour. Appointments planned for chosen sites on the map screen, and its Select all.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class CalendarJourneyTest : JobStart() {

    private fun activities() = runBlocking {
        SFAApplication.dm.loadQuery("select ActivityId, ifnull(Subject, '') Subject, ifnull(StartDate, '') StartDate, ifnull(FinishDate, '') FinishDate, ifnull(CompanyId, '') CompanyId from Activities").getOrThrow
    }

    /** The calendar's day view tab, once it shows. */
    private fun dayTab(calendar: CalendarActivity): CalendarDayFragment {
        calendar.findViewById<TabLayout>(R.id.calendar_tabs)!!.getTabAt(3)!!.select()
        Journey.waitFor("the day view shows") { calendar.supportFragmentManager.findFragmentByTag("CalendarDayFragment")?.view != null }
        return calendar.supportFragmentManager.findFragmentByTag("CalendarDayFragment") as CalendarDayFragment
    }

    /** The new appointment's form that [calendar] opened: once it shows its subject, [fill] runs and the user saves it. */
    private fun saveNewAppointment(calendar: CalendarActivity, fill: (DetailsScreen) -> Unit = {}) {
        val details = Journey.next(calendar, DetailsScreen::class.java)
        Journey.waitFor("the form loads") { details.vm.actions.isNotEmpty() && Journey.texts(Journey.laidOut(details.window.decorView)).contains("New appointment") }
        fill(details)
        shadowOf(details).clickMenuItem(details.vm.actions.first { it.command == "SAVE" }.id)
        Journey.waitFor("the appointment is saved") { details.isFinishing }
    }

    /** Adds the entity [name] to the server's download, with its [rows] (JSON objects), as the company's server has it. */
    private fun serverEntity(name: String, rows: String) {
        val dir = server.dataDir()
        server.stop()
        java.io.File(dir, "tables/$name.json").writeText("[$rows]")
        val entities = java.io.File(dir, "entities.json")
        entities.writeText(entities.readText().trim().removeSuffix("]") + """,{"Name":"$name","GlxEntityName":"$name","PageSize":200,"Group":"customers","Key":"ContactAddressId"}]""")
        server = SyncServer.start(0, dir).quiet(true)
    }

    private val contact = { n: Int -> "5fc10000-0000-4000-8000-%012d".format(n) }

    /** The map plan screen from the main screen's options, once its list shows two sites. */
    private fun planScreen(): Pair<PlanAppointmentScreenNoRoutes, MapReportFragment> {
        serverEntity("ContactAddresses", (1..2).joinToString(",") {
            """{"ContactAddressId":"${contact(900 + it)}","ContactId":"${contact(220 + it)}","Street":"Street $it","City":"Athens","Latitude":37.9$it,"Longitude":23.7$it,"RecordStatus":0}"""
        })
        val main = signedIn()
        Journey.option(main, R.id.action_plan_appointments_no_routes, "the plan screen starts") { shadowOf(main).peekNextStartedActivity() != null }
        val plan = Journey.next(main, PlanAppointmentScreenNoRoutes::class.java)
        val map = plan.supportFragmentManager.fragments.single { it is MapReportFragment } as MapReportFragment
        Journey.waitFor("the sites list") { map.getmListHandler() != null && map.listFragment.view?.let { Journey.texts(it) }.orEmpty().contains("Mini Market Olympos") }
        return plan to map
    }

    @Test
    fun selectAllOnThePlanScreenPicksEverySiteEachWithAQuantityOfOne() {
        val (plan, map) = planScreen()
        shadowOf(plan).clickMenuItem(R.id.select_all)
        Journey.idle()
        val store = map.getmListHandler().adapter.store
        assertEquals(2, store.selectedItems.size)
        // the sites have no quantity column, so each is stored with the quantity the picker starts at
        assertEquals(listOf(1f, 1f), store.getStoredItems(true).map { it.data.mData.getFloat("QuantityUnit1") })
    }

    /** The options menu's plan appointments: the sites' list, save, the activity type, the date; Activities rows. */
    @Test
    fun planningOnTheMapScreenInsertsAnAppointmentForEachChosenSite() {
        val (plan, map) = planScreen()
        // both sites are picked in the screen's list (the map can't draw here), then save: type, date
        fun rows(v: View): List<View> = if (v is RecyclerView) (0 until v.childCount).map { v.getChildAt(it) } else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { rows(g.getChildAt(it)) } }.orEmpty()
        rows(map.listFragment.requireView()).forEach { it.performClick() }
        Journey.idle()
        assertEquals(2, map.getmListHandler().adapter.store.selectedItems.size)
        shadowOf(plan).clickMenuItem(R.id.save_appointments)
        Journey.waitFor("the type dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<Spinner>(R.id.dialog_select_type_spinner) != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Journey.waitFor("the date picker") { (plan.supportFragmentManager.findFragmentByTag("datePicker") as? DialogFragment)?.dialog?.isShowing == true }
        ((plan.supportFragmentManager.findFragmentByTag("datePicker") as DialogFragment).dialog as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Journey.next(plan, CalendarActivity::class.java)
        // one appointment a site, one after the other from the shift's start (09:00) on the picked day (today, or Monday)
        val day = LocalDate.now().let { when (it.dayOfWeek) { java.time.DayOfWeek.SATURDAY -> it.plusDays(2); java.time.DayOfWeek.SUNDAY -> it.plusDays(1); else -> it } }
        val planned = runBlocking { SFAApplication.dm.loadQuery("select AccountAddressId, StartDate, FinishDate from Activities where Subject = 'Appointment' order by StartDate").getOrThrow }
        assertEquals(listOf(listOf(contact(901), day.toString() + "T09:00:00", day.toString() + "T10:00:00"), listOf(contact(902), day.toString() + "T10:30:00", day.toString() + "T11:30:00")),
            planned.map { listOf(it["AccountAddressId"], it["StartDate"], it["FinishDate"]) })
    }

    @Test
    fun newAppointmentFromTheDayViewIsSavedShownInDayAndAgendaAndMovesWhenDragged() {
        val main = signedIn()
        shadowOf(main).clickMenuItem(R.id.action_calendar)
        val controller = Robolectric.buildActivity(CalendarActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val calendar = controller.get()
        val day = dayTab(calendar)
        val dayView = day.requireView().findViewById<DayView>(R.id.day_view)!!
        // a tap on the empty 10:00 interval of today starts a new appointment through anew/appoints/createnew.vwd
        day.onEmptyIntervalSelected(dayView, 600)
        saveNewAppointment(calendar)
        val seeded = activities().single { it["Subject"] == "Visit Kafeteria Athina" }
        val new = activities().single { it["ActivityId"] != seeded["ActivityId"] }
        assertEquals("New appointment", new["Subject"])
        assertEquals(LocalDate.now().toString() + "T10:00:00", new["StartDate"])
        assertEquals(LocalDate.now().toString() + "T11:00:00", new["FinishDate"])
        assertEquals(seeded["CompanyId"], new["CompanyId"])
        controller.pause().resume()
        Journey.waitFor("the day view shows it") { Journey.texts(dayView).contains("New appointment") }
        // the agenda shows it too
        calendar.findViewById<TabLayout>(R.id.calendar_tabs)!!.getTabAt(0)!!.select()
        Journey.waitFor("the agenda shows it") { calendar.supportFragmentManager.findFragmentByTag("CalendarAgendaFragment")?.view?.let { Journey.texts(it) }.orEmpty().contains("New appointment, ") }
        // dragged to 14:00 it moves there in the Activities table, keeping its hour (the form's finish follows the type's duration)
        day.onItemMoved(dayView, new["ActivityId"]!!, 840)
        Journey.waitFor("the appointment moves") { activities().single { it["ActivityId"] == new["ActivityId"] }["StartDate"] == LocalDate.now().toString() + "T14:00:00" }
        assertEquals(LocalDate.now().toString() + "T15:00:00", activities().single { it["ActivityId"] == new["ActivityId"] }["FinishDate"])
    }

    /** With the settings' reminders on, a saved appointment gets its alarm at its start less its reminder; its notification shows when it fires. */
    @Test
    fun withRemindersOnASavedAppointmentIsRemindedWhenItsAlarmFires() {
        val main = signedIn()
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(main.getString(R.string.ENABLE_REMINDERS), true).commit()
        Journey.option(main, R.id.action_calendar, "the calendar starts") { shadowOf(main).peekNextStartedActivity() != null }
        val calendar = Journey.next(main, CalendarActivity::class.java)
        val day = dayTab(calendar)
        // tomorrow's 10:00, reminded 30 minutes before
        day.requireView().findViewById<View>(R.id.appointment_next)!!.performClick()
        Journey.idle()
        day.onEmptyIntervalSelected(day.requireView().findViewById(R.id.day_view)!!, 600)
        saveNewAppointment(calendar) { details ->
            ListSteps.edits(DocumentSteps.views(details.window.decorView).filterIsInstance<TextItemWidget>().first { it.definition?.name == "Reminder" }).first().setText("30")
        }
        // back on the main screen, which loads the appointments again
        Journey.back(calendar, main)
        shadowOf(main).receiveResult(calendar.intent, Activity.RESULT_CANCELED, null)
        val alarms = shadowOf(main.getSystemService(AlarmManager::class.java))
        val at = LocalDate.now().plusDays(1).atTime(9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // (each refresh of the main screen sets the coming alarms again)
        var alarm: ShadowAlarmManager.ScheduledAlarm? = null
        Journey.waitFor("the reminder's alarm is set") { alarm = alarms.scheduledAlarms.firstOrNull { it.triggerAtTime == at }; alarm != null }
        alarms.fireAlarm(alarm!!)
        Journey.idle()
        assertEquals(listOf("New appointment"),
            shadowOf(main.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    /**
     * A company whose appointment screen has a start action: starting a new appointment records its history row,
     * stamped with the change's milliseconds; the upload sends it, and the server holds the same stamp.
     */
    @Test
    fun aStartedAppointmentIsSentWithItsHistoryRowsTimestamp() {
        val assets = Journey.assetsWith("anew/appoints/details.vwd") {
            it.replace("<actions>", """<actions>
    <action title="Start" actionName="Start" command="SET_ACTIVITY_STATUS">
      <param name="id" value="[[ActivityId]]"/>
      <param name="newStatusClass" value="2"/>
    </action>""")
        }
        server.stop()
        server = SyncServer.start(0, Files.createTempDirectory("sfa-server").toFile(), assets).quiet(true)
        val main = signedIn()
        // the appointment type's statuses, as the company's download holds them: Started (class 2)
        runBlocking {
            val dm = SFAApplication.dm
            dm.execute("insert into CrmStatuses (StatusId, StatusClassId, Description) values (?, 2, 'Started')", arrayOf(id(321))).getOrThrow
            dm.execute("insert into CrmActivityStatuses (AcTyID, StatusId, OrderNo) values (?, ?, 1)", arrayOf(id(301), id(321))).getOrThrow
        }
        // a new appointment at 10:00 today, from the calendar's day view
        Journey.option(main, R.id.action_calendar, "the calendar starts") { shadowOf(main).peekNextStartedActivity() != null }
        val calendar = Journey.next(main, CalendarActivity::class.java)
        val day = dayTab(calendar)
        val dayView = day.requireView().findViewById<DayView>(R.id.day_view)!!
        day.onEmptyIntervalSelected(dayView, 600)
        saveNewAppointment(calendar)
        val new = activities().single { it["Subject"] == "New appointment" }["ActivityId"]!!
        // the user opens it and starts it
        day.onItemSelected(dayView, new)
        val appointment = Journey.next(calendar, DetailsScreen::class.java)
        Journey.waitFor("the appointment loads") { appointment.vm.actions.any { it.command == "SET_ACTIVITY_STATUS" } && appointment.vm.loading.value != true }
        shadowOf(appointment).clickMenuItem(appointment.vm.actions.first { it.command == "SET_ACTIVITY_STATUS" }.id)
        val history = "select Timestamp t from ActivityHistory where ActivityId = '$new'"
        Journey.waitFor("the start is recorded") { DocumentSteps.texts(history).isNotEmpty() }
        val stamp = DocumentSteps.texts(history).single()["t"]!!
        assertTrue(stamp, stamp.toLong() > Int.MAX_VALUE) // milliseconds since 1970
        // the upload from the sync dashboard sends the appointment with its history
        Journey.back(appointment, calendar)
        Journey.back(calendar, main)
        Journey.back(Journey.upload(main), main)
        val sent = File(server.dataDir(), "tables/ActivityHistory.json").readText()
        assertEquals(listOf(stamp), Regex("\"Timestamp\"\\s*:\\s*(-?\\d+)").findAll(sent).map { it.groupValues[1] }.toList())
    }
}
