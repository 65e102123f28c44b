package gr.dorbeno.sfa.activities.calendar.models

import gr.dorbeno.sfa.ui.dayview.DayEvent
import gr.dorbeno.sfa.ui.dayview.DayTime

/**
 * Day-view event, laid out by the dayview widgets between from and to; priority and icon may be
 * null.
 */
data class CalendarDayEvent(
        override val id: String,
        override val title: String,
        override val subtitle: String,
        override val from: DayTime,
        override val to: DayTime,
        override val color: Int,
        override val cancelled: Boolean,
        override val priority: Int?,
        override val finished: Boolean,
        override val icon: Int?
) : DayEvent
