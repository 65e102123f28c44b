package gr.dorbeno.sfa.activities.calendar.models

import gr.dorbeno.sfa.ui.dayview.DayTime
import java.util.Date

/**
 * Model containing calendar agenda data
 */
data class CalendarAgendaData(
        val id: String,
        val title: String,
        val date: Date,
        val from: DayTime,
        val to: DayTime,
        val color: Int,
        val strikeThrough: Boolean,
        val priority: Int?
)
