package gr.dorbeno.sfa.utils.date;

/**
 * A time of day, or a span of time, as an hour and minute pair. The values are kept as given, so
 * a span may hold more than 59 minutes (e.g. 0 hours 90 minutes), which Calendar.add handles.
 */
public class DateData {

    private int mHour;
    private int mMinute;

    public void set(int hour, int minute) {
        mHour = hour;
        mMinute = minute;
    }

    public int getDateTimeHour() {
        return mHour;
    }

    public int getDateTimeMinute() {
        return mMinute;
    }
}
