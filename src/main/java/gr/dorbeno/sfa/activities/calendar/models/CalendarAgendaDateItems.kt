package gr.dorbeno.sfa.activities.calendar.models

import java.util.Date

/**
 * The agenda appointments of one day; the list may be empty for a day without any.
 */
data class CalendarAgendaDateItems(
        val date: Date,
        val items: List<CalendarAgendaItem>
)
