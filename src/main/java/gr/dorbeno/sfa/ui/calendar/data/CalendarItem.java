/*
 * A calendar entry read from one cursor row, which also stores the column layout that conflict
 * handling sets through ConflictItem. from and to are epoch milliseconds. initialize copies them
 * into Calendar objects and equalsDay reads the start copy, so initialize must run after from and
 * to are set.
 */
package gr.dorbeno.sfa.ui.calendar.data;

import android.database.Cursor;

import gr.dorbeno.sfa.ui.calendar.conflicts.ConflictItem;
import gr.dorbeno.sfa.ui.calendar.utils.CalendarUtils;

import java.util.Calendar;

public class CalendarItem implements ConflictItem
{
  /**
   * Column counts that the day layout uses as weights to place the item horizontally among
   * overlapping items.
   */
  public int    maxOffset, startOffset, endOffset;
  public long   from, to;
  public String id, title, subtitle;

  public int    type, status;
  public int    color;
  private Calendar fromCal, toCal;

  public static <T extends CalendarItem> T getInstance()
  {
    return null;
  }

  public void initialize()
  {
    fromCal = Calendar.getInstance();
    fromCal.setTimeInMillis(from);

    toCal = Calendar.getInstance();
    toCal.setTimeInMillis(to);
  }

  public void setData(Cursor cursor)
  {
    //IMPLEMENT IN CHILD CLASSES
  }

  public boolean equalsDay(Calendar utc)
  {
    return CalendarUtils.isSameDay(this.fromCal, utc);
  }

  @Override
  public String getID()
  {
    return id;
  }

  @Override
  public long getFrom()
  {
    return from;
  }

  @Override
  public long getTo()
  {
    return to;
  }

  @Override
  public void setTotalColumns(int totalColumns)
  {
    maxOffset = totalColumns;
  }

  @Override
  public void setStartingColumn(int column)
  {
    startOffset = column;
  }

  @Override
  public void setEndingColumn(int column)
  {
    endOffset = column;
  }
}
