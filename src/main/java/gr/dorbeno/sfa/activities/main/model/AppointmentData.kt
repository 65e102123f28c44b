/*
 * Result of loading appointments: a day's events with their date and a scrolled flag, or an error
 * message.
 */
package gr.dorbeno.sfa.activities.main.model

import gr.dorbeno.sfa.ui.dayview.DayEvent
import java.util.Calendar

sealed class AppointmentData {
    data class Success(val date: Calendar, val plans: List<DayEvent>, val scrolled: Boolean) : AppointmentData()
    data class Failure(val error: String) : AppointmentData()
}
