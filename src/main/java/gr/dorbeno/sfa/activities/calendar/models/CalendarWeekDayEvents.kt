package gr.dorbeno.sfa.activities.calendar.models

import gr.dorbeno.sfa.ui.dayview.DayEvent
import gr.dorbeno.sfa.ui.dayview.DayTime

/**
 * Event type supported by DayView (Calendar week screen)
 */
data class CalendarWeekDayEvents(
        override val id: String,
        override val title: String,
        override val subtitle: String,
        override val from: DayTime,
        override val to: DayTime,
        override val color: Int,
        override val cancelled: Boolean,
        override val priority: Int?,
        override val finished: Boolean = false,
        override val icon: Int? = null
) : DayEvent
