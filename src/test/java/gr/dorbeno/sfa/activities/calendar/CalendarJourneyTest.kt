package gr.dorbeno.sfa.activities.calendar

import com.google.android.material.tabs.TabLayout
import gr.dorbeno.sfa.HostApplication
import gr.dorbeno.sfa.JobStart
import gr.dorbeno.sfa.Journey
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.calendar.fragments.CalendarDayFragment
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.screens.details.DetailsScreen
import gr.dorbeno.sfa.ui.dayview.DayView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate

/** J17: the calendar from the main screen's options menu; a new appointment through its definition from the day view, shown in the day view and the agenda, dragged to another hour. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class CalendarJourneyTest : JobStart() {

    private fun activities() = runBlocking {
        SFAApplication.dm.loadQuery("select ActivityId, ifnull(Subject, '') Subject, ifnull(StartDate, '') StartDate, ifnull(FinishDate, '') FinishDate, ifnull(CompanyId, '') CompanyId from Activities").getOrThrow
    }

    @Test
    fun newAppointmentFromTheDayViewIsSavedShownInDayAndAgendaAndMovesWhenDragged() {
        val main = signedIn()
        shadowOf(main).clickMenuItem(R.id.action_calendar)
        val controller = Robolectric.buildActivity(CalendarActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val calendar = controller.get()
        calendar.findViewById<TabLayout>(R.id.calendar_tabs)!!.getTabAt(3)!!.select()
        Journey.waitFor("the day view shows") { calendar.supportFragmentManager.findFragmentByTag("CalendarDayFragment")?.view != null }
        val day = calendar.supportFragmentManager.findFragmentByTag("CalendarDayFragment") as CalendarDayFragment
        val dayView = day.requireView().findViewById<DayView>(R.id.day_view)!!
        // a tap on the empty 10:00 interval of today starts a new appointment through anew/appoints/createnew.vwd
        day.onEmptyIntervalSelected(dayView, 600)
        val details = Journey.next(calendar, DetailsScreen::class.java)
        Journey.waitFor("the form loads") { details.vm.actions.isNotEmpty() }
        shadowOf(details).clickMenuItem(details.vm.actions.first { it.command == "SAVE" }.id)
        Journey.waitFor("the appointment is saved") { details.isFinishing }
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
}
