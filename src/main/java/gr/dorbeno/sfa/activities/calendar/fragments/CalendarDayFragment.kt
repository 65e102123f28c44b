/*
 * Shows one day's appointments in a DayView inside a scroll view, with next and previous buttons
 * that ask the view model to change the day. Each day state sets the title and the events. When
 * the state carries an hour to scroll to, the scroll view moves to that time's offset and the view
 * model is told the scroll is done. Taps on empty time, taps on events and drags of events are
 * forwarded to the view model.
 */
package gr.dorbeno.sfa.activities.calendar.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.calendar.models.CalendarDayState
import gr.dorbeno.sfa.activities.calendar.viewmodels.CalendarViewModel
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.ui.dayview.DayView

class CalendarDayFragment : CoreFragment<CalendarViewModel>(), DayView.DayEventListener {

    override val layout: Int = R.layout.fragment_calendar_day
    private val dayTitle by lazy {
        requireView().findViewById<TextView>(R.id.appointment_title)
    }
    private val dayNext by lazy {
        requireView().findViewById<Button>(R.id.appointment_next)
    }
    private val dayPrevious by lazy {
        requireView().findViewById<Button>(R.id.appointment_previous)
    }
    private val dayScroll by lazy {
        requireView().findViewById<ScrollView>(R.id.day_scroll)
    }
    private val dayView by lazy {
        requireView().findViewById<DayView>(R.id.day_view)
    }

    override fun initializeView(state: Bundle?) {
        dayView.visibility = View.VISIBLE
    }

    override fun setUpListeners() {
        dayNext.setOnClickListener {
            vm.showNextDay()
        }
        dayPrevious.setOnClickListener {
            vm.showPreviousDay()
        }
        // Registering this fragment routes the three DayView callbacks below to the view model.
        dayView.setEventListener(this)
    }

    override fun setUpObservers(vm: CalendarViewModel) {
        observe(vm.day) {
            updateState(it)
        }
    }

    private fun updateState(state: CalendarDayState?) {
        state ?: return

        dayTitle.text = state.day
        dayView.setEvents(state.events)
        state.scrollToHour?.also { hour ->
            val scrollPosition = dayView.getPositionOf(hour.hour, hour.minute)
            dayScroll.scrollTo(0, scrollPosition)
            // Called only when a scroll was requested, and only after it has been applied.
            vm.dayScrollFinished()
        }
    }

    override fun onEmptyIntervalSelected(view: DayView, minuteOfDay: Int) {
        vm.newAppointment(minuteOfDay)
    }

    override fun onItemSelected(view: DayView, eventId: String) {
        vm.dayEventSelected(eventId)
    }

    override fun onItemMoved(view: View, eventId: String, minuteOfDay: Int) {
        vm.moveDayAppointment(eventId, minuteOfDay)
    }

    companion object {
        const val TAG = "CalendarDayFragment"

        fun newInstance() = CalendarDayFragment()
    }
}
