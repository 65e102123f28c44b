package gr.dorbeno.sfa.activities.calendar.models

import gr.dorbeno.sfa.ui.dayview.DayTime
import java.util.Date

/**
 * One appointment as the calendar screens use it; date holds the day, from and to the time of day.
 * The short title and subtitle are shown where space is limited (agenda).
 */
data class CalendarAppointment(
        val id: String,
        val title: String,
        val subtitle: String,
        val shortTitle: String,
        val shortSubtitle: String,
        val date: Date,
        val from: DayTime,
        val to: DayTime,
        val cancelled: Boolean,
        val finished: Boolean,
        val priority: Int?,
        val colorInt: Int,
        val icon: Int?
)
