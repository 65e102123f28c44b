/*
 * Holds the cursor column names, the color palette and the item builder that CalendarDataProvider
 * reads when it turns cursor rows into calendar items.
 */
package gr.dorbeno.sfa.ui.calendar.data;

import gr.dorbeno.sfa.ui.calendar.palette.CalendarColorPalette;

public class CalendarDataDescription
{
  public String                  idColumn, titleColumn, subtitleColumn, fromColumn, toColumn, typeColumn, statusColumn;
  public CalendarColorPalette    colorPalette;
  private CalendarItemBuilder    mBuilder;

  public CalendarDataDescription()
  {
    colorPalette = new CalendarColorPalette();
  }

  public void setCalendarItemsBuilder(CalendarItemBuilder builder)
  {
    mBuilder = builder;
  }

  public CalendarItemBuilder getItemBuilder()
  {
    return mBuilder;
  }

}
