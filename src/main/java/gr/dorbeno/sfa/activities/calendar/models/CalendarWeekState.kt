/*
 * Holds a week's title, its per-day data and an optional DayTime.
 */
package gr.dorbeno.sfa.activities.calendar.models

import gr.dorbeno.sfa.ui.dayview.DayTime

data class CalendarWeekState(
        val title: String,
        val days: List<CalendarWeekDayData>,
        val scrollToHour: DayTime?
)
