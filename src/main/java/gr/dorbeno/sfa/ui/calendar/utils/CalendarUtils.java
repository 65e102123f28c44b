/*
 * Static helpers that find the weekday of a month's first day or compare Calendar fields to test
 * whether two dates share a day, month or year.
 */
package gr.dorbeno.sfa.ui.calendar.utils;

import java.util.Calendar;

public class CalendarUtils {
    public static int getDayOfWeek(int month, int year) {
        Calendar date = Calendar.getInstance();
        // month is zero-based as in Calendar, and the result runs from Calendar.SUNDAY (1) to
        // Calendar.SATURDAY (7).
        date.set(year, month, 1);
        return date.get(Calendar.DAY_OF_WEEK);
    }

    public static boolean isToday(Calendar date) {
        return isSameDay(date, Calendar.getInstance());
    }

    public static boolean isSameMonth(Calendar date1, Calendar date2) {
        // Only the MONTH field is compared, so the year of either date plays no part.
        return date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH);
    }

    public static boolean isSameDay(Calendar date1, Calendar date2) {
        return date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH) &&
                date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH) &&
                date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR);
    }

    public static boolean isSameYear(Calendar date1, Calendar date2) {
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR);
    }
}
