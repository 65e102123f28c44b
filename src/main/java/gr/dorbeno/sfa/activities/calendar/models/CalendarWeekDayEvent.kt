/*
 * Carries one event's data as constructor values; priority and icon may be null, while every other
 * field is required.
 */
package gr.dorbeno.sfa.activities.calendar.models

import gr.dorbeno.sfa.ui.dayview.DayEvent
import gr.dorbeno.sfa.ui.dayview.DayTime

/**
 * Overrides the DayEvent properties directly, so each instance can be passed wherever a DayEvent
 * is expected.
 */
data class CalendarWeekDayEvent(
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
): DayEvent
