package gr.dorbeno.sfa.activities.calendar.models

import gr.dorbeno.sfa.ui.dayview.DayTime
import java.util.Date

/**
 * Model containing calendar appointment data
 */
data class CalendarAppointmentData(
        val id: String,
        val shortTitle: String,
        val title: String,
        val subtitle: String,
        val date: Date,
        val from: DayTime,
        val to: DayTime,
        val color: Int,
        val strikeThrough: Boolean,
        val priority: Int?
)
