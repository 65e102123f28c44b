/*
 * Groups one week column's integer day, its title and its events.
 */
package gr.dorbeno.sfa.activities.calendar.models

data class CalendarWeekDayData(
        val day: Int,
        val title: String,
        val events: List<CalendarWeekDayEvent>
)
