/*
 * Holds one day's label, its event list, and an optional DayTime that may be null.
 */
package gr.dorbeno.sfa.activities.calendar.models

import gr.dorbeno.sfa.ui.dayview.DayTime

data class CalendarDayState(
        val day: String,
        val events: List<CalendarDayEvent>,
        val scrollToHour: DayTime?
)
