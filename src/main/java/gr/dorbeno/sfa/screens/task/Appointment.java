/*
 * Wraps one appointment row read from a database cursor, and turns its stored millisecond start
 * time and numeric type into display text and a parsed color.
 */
package gr.dorbeno.sfa.screens.task;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import gr.dorbeno.sfa.db.SFAConstants;
import gr.dorbeno.sfa.utils.date.DateFormatCacher;

import java.util.Calendar;

import org.apache.commons.lang3.time.FastDateFormat;

public class Appointment {
    public String company;

    public String person;
    public int type;
    public long from;

    /**
     * The cursor must already sit on a row; getColumnIndexOrThrow throws IllegalArgumentException
     * if any of the four columns is missing from the query.
     */
    public Appointment(Cursor cur) {
        company = cur.getString(cur.getColumnIndexOrThrow("fcustomerid"));
        person = cur.getString(cur.getColumnIndexOrThrow("fcontactid"));
        type = cur.getInt(cur.getColumnIndexOrThrow("type"));
        from = cur.getLong(cur.getColumnIndexOrThrow("date_from"));
    }

    /**
     * Formats in the device's default time zone; a start of 0 ms prints the epoch moment in that
     * zone, e.g. 01/01 02:00 in a UTC+2 zone.
     */
    public String getStart() {
        FastDateFormat dateFormat = DateFormatCacher.getFastDateFormat("dd/MM HH:mm");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        return dateFormat.format(c.getTime());
    }

    public int getColor(Context ctx){
        return Color.parseColor(SFAConstants.getColorForType(type));
    }
    ;
}
