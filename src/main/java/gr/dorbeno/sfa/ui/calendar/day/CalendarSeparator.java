package gr.dorbeno.sfa.ui.calendar.day;

import android.content.Context;
import android.view.View;

/**
 * A horizontal line of the day grid that marks a time of day (hours and minutes); drops and drags
 * over the grid are resolved to the separator above the touch point.
 */
public class CalendarSeparator extends View
{
  private int mHours;
  private int mMinutes;

  public CalendarSeparator(Context context)
  {
    super(context);
  }

  public int getHours()
  {
    return mHours;
  }

  public void setHours(int hours)
  {
    mHours = hours;
  }

  public int getMinutes()
  {
    return mMinutes;
  }

  public void setMinutes(int minutes)
  {
    mMinutes = minutes;
  }
}
