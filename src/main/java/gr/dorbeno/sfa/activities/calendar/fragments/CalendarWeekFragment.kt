/*
 * Shows one calendar week as seven DayView columns and drives them from CalendarViewModel. Each
 * CalendarWeekState emitted by vm.week goes through updateState, which sets the title, fills each
 * column from the entry whose java.util.Calendar day number matches, and applies any pending
 * scroll. Touches flow the other way: the column that raised a callback is mapped to its day
 * constant and passed to the view model along with the reported minute of day. All views are
 * looked up lazily through requireView, so none may be touched before the fragment's view exists.
 */
package gr.dorbeno.sfa.activities.calendar.fragments

import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.calendar.models.CalendarWeekDayData
import gr.dorbeno.sfa.activities.calendar.models.CalendarWeekState
import gr.dorbeno.sfa.activities.calendar.viewmodels.CalendarViewModel
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.ui.dayview.DayView
import java.util.Calendar

class CalendarWeekFragment : CoreFragment<CalendarViewModel>(), DayView.DayEventListener {

    companion object {
        const val TAG = "CalendarWeekFragment"

        fun newInstance(): CalendarWeekFragment {
            return CalendarWeekFragment()
        }
    }

    override val layout: Int
        get() = R.layout.fragment_calendar_week

    /**
     * Each lookup runs once, on first access, and requireView throws if there is no view at that
     * moment.
     */
    private val previous by lazy { requireView().findViewById<View>(R.id.calendar_week_previous) }
    private val title by lazy { requireView().findViewById<TextView>(R.id.calendar_week_title) }
    private val next by lazy { requireView().findViewById<View>(R.id.calendar_week_next) }

    private val mondayLabel by lazy { requireView().findViewById<TextView>(R.id.calendar_week_monday_label) }
    private val tuesdayLabel by lazy { requireView().findViewById<TextView>(R.id.calendar_week_tuesday_label) }
    private val wednesdayLabel by lazy { requireView().findViewById<TextView>(R.id.calendar_week_wednesday_label) }
    private val thursdayLabel by lazy { requireView().findViewById<TextView>(R.id.calendar_week_thursday_label) }
    private val fridayLabel by lazy { requireView().findViewById<TextView>(R.id.calendar_week_friday_label) }
    private val saturdayLabel by lazy { requireView().findViewById<TextView>(R.id.calendar_week_saturday_label) }
    private val sundayLabel by lazy { requireView().findViewById<TextView>(R.id.calendar_week_sunday_label) }

    /**
     * The hours column gets no events or listener here; it only converts an hour and minute into a
     * pixel offset for scrolling dayScroll.
     */
    private val hours by lazy { requireView().findViewById<DayView>(R.id.calendar_week_hours) }
    private val dayScroll by lazy { requireView().findViewById<ScrollView>(R.id.calendar_week_scroll) }
    private val monday by lazy { requireView().findViewById<DayView>(R.id.calendar_week_monday) }
    private val tuesday by lazy { requireView().findViewById<DayView>(R.id.calendar_week_tuesday) }
    private val wednesday by lazy { requireView().findViewById<DayView>(R.id.calendar_week_wednesday) }
    private val thursday by lazy { requireView().findViewById<DayView>(R.id.calendar_week_thursday) }
    private val friday by lazy { requireView().findViewById<DayView>(R.id.calendar_week_friday) }
    private val saturday by lazy { requireView().findViewById<DayView>(R.id.calendar_week_saturday) }
    private val sunday by lazy { requireView().findViewById<DayView>(R.id.calendar_week_sunday) }

    override fun setUpListeners() {
        next.setOnClickListener { vm.showNextWeek() }
        previous.setOnClickListener { vm.showPreviousWeek() }

        // This fragment handles the callbacks of all seven columns and tells them apart by the
        // view instance passed back.
        monday.setEventListener(this)
        tuesday.setEventListener(this)
        wednesday.setEventListener(this)
        thursday.setEventListener(this)
        friday.setEventListener(this)
        saturday.setEventListener(this)
        sunday.setEventListener(this)
    }

    override fun setUpObservers(vm: CalendarViewModel) {
        observe(vm.week) { updateState(it) }
    }

    private fun updateState(state: CalendarWeekState?) {
        // A null state leaves every view showing what it had before.
        if (state == null) return

        title.text = state.title

        // Day numbers follow java.util.Calendar (Sunday = 1, Monday = 2, ...)
        updateDay(mondayLabel, monday, state.days.firstOrNull { it.day == Calendar.MONDAY })
        // If the state holds several entries with the same day number, only the first is shown. A
        // day with no entry has its column cleared.
        updateDay(tuesdayLabel, tuesday, state.days.firstOrNull { it.day == Calendar.TUESDAY })
        updateDay(wednesdayLabel, wednesday, state.days.firstOrNull { it.day == Calendar.WEDNESDAY })
        updateDay(thursdayLabel, thursday, state.days.firstOrNull { it.day == Calendar.THURSDAY })
        updateDay(fridayLabel, friday, state.days.firstOrNull { it.day == Calendar.FRIDAY })
        updateDay(saturdayLabel, saturday, state.days.firstOrNull { it.day == Calendar.SATURDAY })
        updateDay(sundayLabel, sunday, state.days.firstOrNull { it.day == Calendar.SUNDAY })

        // The offset is measured on the hours column and used as dayScroll's y, with x kept at 0.
        // Afterwards weekScrollFinished reports to the view model that the request was handled.
        state.scrollToHour?.let {
            val position = hours.getPositionOf(it.hour, it.minute)
            dayScroll.scrollTo(0, position)
            vm.weekScrollFinished()
        }
    }

    /**
     * Missing data shows "-" and an empty event list, so a column never keeps events from the
     * previously shown week.
     */
    private fun updateDay(dayLabel: TextView, dayView: DayView, data: CalendarWeekDayData?) {
        dayLabel.text = data?.title ?: "-"
        dayView.setEvents(data?.events ?: emptyList())
    }

    /**
     * The when has no else branch, so a view that is not one of the seven columns is ignored. For
     * example, a tap reported by the wednesday column becomes newAppointment(4, minuteOfDay),
     * because Calendar.WEDNESDAY is 4. minuteOfDay is passed on unchanged.
     */
    override fun onEmptyIntervalSelected(view: DayView, minuteOfDay: Int) {
        when (view) {
            monday -> vm.newAppointment(Calendar.MONDAY, minuteOfDay)
            tuesday -> vm.newAppointment(Calendar.TUESDAY, minuteOfDay)
            wednesday -> vm.newAppointment(Calendar.WEDNESDAY, minuteOfDay)
            thursday -> vm.newAppointment(Calendar.THURSDAY, minuteOfDay)
            friday -> vm.newAppointment(Calendar.FRIDAY, minuteOfDay)
            saturday -> vm.newAppointment(Calendar.SATURDAY, minuteOfDay)
            sunday -> vm.newAppointment(Calendar.SUNDAY, minuteOfDay)
        }
    }

    /**
     * Selection does not depend on which column was tapped; only the event id reaches the view
     * model.
     */
    override fun onItemSelected(view: DayView, eventId: String) {
        vm.weekEventSelected(eventId)
    }

    /**
     * The view is typed View here but matched by instance as above. The column an event is dropped
     * on sets its new day, so dragging an event from Monday to Friday calls moveWeekAppointment
     * with Calendar.FRIDAY (6).
     */
    override fun onItemMoved(view: View, eventId: String, minuteOfDay: Int) {
        when (view) {
            monday -> vm.moveWeekAppointment(eventId, Calendar.MONDAY, minuteOfDay)
            tuesday -> vm.moveWeekAppointment(eventId, Calendar.TUESDAY, minuteOfDay)
            wednesday -> vm.moveWeekAppointment(eventId, Calendar.WEDNESDAY, minuteOfDay)
            thursday -> vm.moveWeekAppointment(eventId, Calendar.THURSDAY, minuteOfDay)
            friday -> vm.moveWeekAppointment(eventId, Calendar.FRIDAY, minuteOfDay)
            saturday -> vm.moveWeekAppointment(eventId, Calendar.SATURDAY, minuteOfDay)
            sunday -> vm.moveWeekAppointment(eventId, Calendar.SUNDAY, minuteOfDay)
        }
    }
}
