package gr.dorbeno.sfa.activities.calendar.models

import gr.dorbeno.sfa.ui.dayview.DayTime
import java.util.Date

/**
 * One appointment line of the agenda; cancelled lines are shown struck through.
 */
data class CalendarAgendaItem(
        val id: String,
        val title: String,
        val subtitle: String,
        val date: Date,
        val from: DayTime,
        val to: DayTime,
        val colorInt: Int,
        val cancelled: Boolean,
        val priority: Int?
)
