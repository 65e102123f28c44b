/*
 * Appointment screen state: an agenda list, a day view, or an error message.
 */
package gr.dorbeno.sfa.activities.main.model

import gr.dorbeno.sfa.ui.dayview.DayEvent
import java.util.Calendar

sealed class AppointmentState {
	data class Agenda(val date: Calendar, val appointments: List<Appointment>) : AppointmentState()
	/**
	 * Unlike Agenda, it holds any DayEvent rather than only Appointment, plus a scrolled flag and
	 * an interval.
	 */
	data class Day(val date: Calendar, val appointments: List<DayEvent>, val scrolled: Boolean, val interval: Int) : AppointmentState()
	data class Failure(val error: String) : AppointmentState()
}
