/*
 * Pairs one date with the appointments listed for it, possibly an empty list.
 */
package gr.dorbeno.sfa.activities.calendar.models

import java.util.Date

data class MonthDayAppointments(
        val date: Date,
        val appointments: List<CalendarAppointment>
)
