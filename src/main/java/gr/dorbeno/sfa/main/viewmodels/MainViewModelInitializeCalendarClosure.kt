/*
 * Calendar item builder that creates a new SFACalendarItem on every request, so no instance is
 * shared.
 */
package gr.dorbeno.sfa.main.viewmodels

import gr.dorbeno.sfa.screens.calendar.calendaritems.SFACalendarItem
import gr.dorbeno.sfa.ui.calendar.data.CalendarItemBuilder

internal object MainViewModelInitializeCalendarClosure : CalendarItemBuilder<SFACalendarItem> {
    override fun getCalendarItemInstance(): SFACalendarItem = SFACalendarItem()
}
