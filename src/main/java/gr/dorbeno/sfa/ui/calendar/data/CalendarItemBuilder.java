/*
 * Supplies the CalendarItem, possibly a subclass, that CalendarDataProvider fills for each cursor
 * row.
 */
package gr.dorbeno.sfa.ui.calendar.data;

public interface CalendarItemBuilder<T extends CalendarItem>
{
  public T getCalendarItemInstance();
}
