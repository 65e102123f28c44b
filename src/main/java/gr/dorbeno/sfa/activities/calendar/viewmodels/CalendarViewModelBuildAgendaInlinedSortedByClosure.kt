/*
 * Orders agenda items ascending by their from value; a null from sorts before any non-null one.
 */
package gr.dorbeno.sfa.activities.calendar.viewmodels

import gr.dorbeno.sfa.activities.calendar.models.CalendarAgendaItem

class CalendarViewModelBuildAgendaInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Both casts throw ClassCastException for any element that is not a CalendarAgendaItem.
        return compareValues((o1 as CalendarAgendaItem).from, (o2 as CalendarAgendaItem).from)
    }
}
