/*
 * Stores two millisecond timestamps and counts the whole days between them; getDateIndex gives a
 * date's day offset from minTS.
 */
package gr.dorbeno.sfa.ui.calendar.utils;

import java.util.Calendar;

public class CalendarSpan {
    public long minTS = Long.MAX_VALUE;
    public long maxTS = Long.MIN_VALUE;

    public CalendarSpan() {
    }

    public CalendarSpan(long minTS, long maxTS) {
        this.minTS = minTS;
        this.maxTS = maxTS;
    }

    public int getDays() {
        long diff = maxTS - minTS;
        // Integer division truncates, so a 36-hour difference gives 1 and a negative difference
        // rounds toward zero.
        return (int) (diff / (1000 * 60 * 60 * 24));
    }

    public int getDateIndex(Calendar date) {
        CalendarSpan span = new CalendarSpan();
        span.minTS = minTS;
        span.maxTS = date.getTimeInMillis();
        return span.getDays();
    }
}
