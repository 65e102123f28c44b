package gr.dorbeno.sfa.activities.calendar.models

import java.util.Date

/**
 * Agenda content, one entry per day; a null scrollTo keeps the current scroll position.
 */
data class CalendarAgendaState(
        val scrollTo: Date?,
        val items: List<CalendarAgendaDateItems>
)
