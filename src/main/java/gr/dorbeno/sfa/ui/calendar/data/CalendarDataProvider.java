/*
 * Turns every row of a cursor into a CalendarItem, using the column names and item builder from a
 * CalendarDataDescription, and keeps the items in memory for per-day lookups and span queries.
 * setup must be called first, and it builds the whole list at once, so later changes to the cursor
 * are only seen after setup runs again. For each row, the start and end strings are parsed by
 * trying several date patterns in turn and their seconds are cleared. Each item's color comes from
 * the palette, looked up by a code derived from the item's type and status.
 */
package gr.dorbeno.sfa.ui.calendar.data;

import android.database.Cursor;

import gr.dorbeno.sfa.ui.calendar.utils.CalendarSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarDataProvider
{
  /**
   * Palette color codes, one for each pair of type and state; getTypeAndStatusCode returns one of
   * these and colorPalette.getColor turns it into a color.
   */
  public static final int  CALL_CANCELLED        = 77;
  public static final int  CALL_NORMAL           = 288;
  public static final int  EMAIL_CANCELLED       = 861;
  public static final int  EMAIL_NORMAL          = 292;
  public static final int  CUSTOMER_CANCELLED    = 510;
  public static final int  CUSTOMER_NORMAL       = 946;
  public static final int  CALL_DONE             = 446;
  public static final int  EMAIL_DONE            = 825;
  public static final int  PROMOTION_CANCELLED   = 844;
  public static final int  PROMOTION_NORMAL      = 600;
  public static final int  CUSTOMER_DONE         = 71;
  public static final int  APPOINTMENT_NORMAL    = 747;
  public static final int  OPPORTUNITY_CANCELLED = 700;
  public static final int  OPPORTUNITY_NORMAL    = 530;
  public static final int  APPOINTMENT_CANCELLED = 334;
  public static final int  OPPORTUNITY_DONE      = 797;
  public static final int  PROMOTION_DONE        = 70;
  public static final int  APPOINTMENT_DONE      = 113;
  public static final int  DEFAULT_STATUS        = 256;

  private CalendarDataDescription mDataDescription;
  private Cursor                  mCursor;
  /**
   * Replaced rather than cleared on each createAllItems call, so items from an earlier setup are
   * dropped.
   */
  ArrayList<CalendarItem>         mItems = new ArrayList<CalendarItem>();

  public void setup(Cursor cursor, CalendarDataDescription dataDescription)
  {
    mCursor = cursor;
    mDataDescription = dataDescription;

    createAllItems();
  }

  private void createAllItems()
  {
    // A fresh list means a second setup drops the previous items instead of appending to them.
    mItems = new ArrayList<CalendarItem>();
    CalendarItem calItem;

    // getColumnIndex gives -1 for a name the cursor lacks; only the subtitle index is checked for
    // that, so the other six columns must be present.
    int idColumnIndex = mCursor.getColumnIndex(mDataDescription.idColumn);
    int titleColumnIndex = mCursor.getColumnIndex(mDataDescription.titleColumn);
    int subtitleColumnIndex = mCursor.getColumnIndex(mDataDescription.subtitleColumn);
    int fromColumnIndex = mCursor.getColumnIndex(mDataDescription.fromColumn);
    int toColumnIndex = mCursor.getColumnIndex(mDataDescription.toColumn);
    int typeColumnIndex = mCursor.getColumnIndex(mDataDescription.typeColumn);
    int statusColumnIndex = mCursor.getColumnIndex(mDataDescription.statusColumn);

    if (mCursor.moveToFirst())
    {
      do
      {
        // The builder must be set on the description before setup; it supplies the item for each
        // row, which lets a subclass fill extra fields in setData.
        calItem = mDataDescription.getItemBuilder().getCalendarItemInstance();
        calItem.id = mCursor.getString(idColumnIndex);
        calItem.title = mCursor.getString(titleColumnIndex);
        
        if(subtitleColumnIndex!=-1)
          calItem.subtitle = mCursor.getString(subtitleColumnIndex);
        else
          calItem.subtitle = "";
        
        calItem.type = mCursor.getInt(typeColumnIndex);
        calItem.status = mCursor.getInt(statusColumnIndex);

        // A row whose dates cannot be parsed is skipped: getDateFromFormattedString returns null,
        // setTime then throws, and continue jumps to the while condition, which moves to the next
        // row.
        try
        {
          Calendar cal = Calendar.getInstance();
          Date startDate = getDateFromFormattedString(mCursor.getString(fromColumnIndex));
          cal.setTime(startDate);
          cal.set(Calendar.SECOND, 0); //fixed ->no seconds
          calItem.from = cal.getTime().getTime();
          cal = Calendar.getInstance();
          Date endDate = getDateFromFormattedString(mCursor.getString(toColumnIndex));
          cal.setTime(endDate);
          cal.set(Calendar.SECOND, 0); //fixed ->no seconds
          calItem.to = cal.getTime().getTime();
        }
        catch (Exception e)
        {
          continue;
        }

        // Example: type 6 with status 5 gives CALL_CANCELLED; an unlisted type such as 1 gives
        // DEFAULT_STATUS whatever its status.
        int colorCode = getTypeAndStatusCode(calItem);
        calItem.color = mDataDescription.colorPalette.getColor(colorCode);

        // initialize must follow the from and to assignments, since it copies them into the
        // Calendars that equalsDay compares; setData then lets a subclass read more columns from
        // the current row.
        calItem.initialize();
        calItem.setData(mCursor);
        mItems.add(calItem);
      }
      while (mCursor.moveToNext());
    }
  }


   // Maps the item type and status (3 = done, 5 = cancelled) to a palette color code
   private int getTypeAndStatusCode(CalendarItem currentCalendarItem)
       {
           // Statuses other than 3 and 5 fall through to the type's NORMAL code; e.g. type 3 with
           // status 1 returns APPOINTMENT_NORMAL.
           if (currentCalendarItem.type == 3)
           {
               if (currentCalendarItem.status == 3)
               {
                   return APPOINTMENT_DONE;
               }

               if (currentCalendarItem.status == 5)
               {
                   return APPOINTMENT_CANCELLED;
               }

             return APPOINTMENT_NORMAL;
         }

           if (currentCalendarItem.type == 4)
         {
           if (currentCalendarItem.status == 3)
           {
               return PROMOTION_DONE;
           }

           if (currentCalendarItem.status == 5)
           {
               return PROMOTION_CANCELLED;
           }

           return PROMOTION_NORMAL;
         }

           if (currentCalendarItem.type == 2)
         {
           if (currentCalendarItem.status == 3)
           {
               return OPPORTUNITY_DONE;
           }

           if (currentCalendarItem.status == 5)
           {
               return OPPORTUNITY_CANCELLED;
           }

           return OPPORTUNITY_NORMAL;
         }

           if (currentCalendarItem.type == 6)
           {
               if (currentCalendarItem.status == 3)
               {
                   return CALL_DONE;
               }

               if (currentCalendarItem.status == 5)
               {
                   return CALL_CANCELLED;
               }

               return CALL_NORMAL;
           }

           if (currentCalendarItem.type == 7)
         {
           if (currentCalendarItem.status == 3)
           {
               return EMAIL_DONE;
           }

           if (currentCalendarItem.status == 5)
           {
               return EMAIL_CANCELLED;
           }

           return EMAIL_NORMAL;
         }

           if (currentCalendarItem.type == 9)
         {
           if (currentCalendarItem.status == 3)
           {
               return CUSTOMER_DONE;
           }

           if (currentCalendarItem.status == 5)
           {
               return CUSTOMER_CANCELLED;
           }

           return CUSTOMER_NORMAL;
         }
         // Every type not listed above shares this one code, whatever its status.
         return DEFAULT_STATUS;
         }

  /**
   * Linear scan over all items, matching on the start time only, so an item that runs past
   * midnight is listed only on the day it starts.
   */
  public ArrayList<CalendarItem> getDayData(Calendar utc)
  {
    ArrayList<CalendarItem> dayItems = new ArrayList<CalendarItem>();
    for (CalendarItem item : mItems)
    {
      if (item.equalsDay(utc))
        dayItems.add(item);
    }
    return dayItems;
  }

  /**
   * Only start times are compared, so an item's end never widens the span; with no items the span
   * keeps CalendarSpan's initial bounds.
   */
  public CalendarSpan getSpan()
  {
    CalendarSpan span = new CalendarSpan();
    for (CalendarItem item : mItems)
    {
      if (item.from < span.minTS)
        span.minTS = item.from;
      if (item.from > span.maxTS)
        span.maxTS = item.from;
    }
    return span;
  }

  /**
   * Patterns are tried in order and the first that parses wins: a date-only string fails the first
   * pattern and matches the second, and a time-only string reaches the third. Returns null when
   * none of them parses. SimpleDateFormat.parse reads from the start and can ignore trailing text,
   * so a longer string may still match an earlier pattern.
   */
  public static Date getDateFromFormattedString(String dateString)
  {
    String[] possibleDateFormatPatterns = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss" };
    Date date = null;
    for (String dateFormatPattern : possibleDateFormatPatterns)
    {
      try
      {
        // Each formatter uses the device's default locale and time zone and lenient parsing.
        date = new SimpleDateFormat(dateFormatPattern).parse(dateString);
        break;
      }
      catch (Exception e)
      {
        //Try the next pattern.
      }
    }
    return date;
  }
}
