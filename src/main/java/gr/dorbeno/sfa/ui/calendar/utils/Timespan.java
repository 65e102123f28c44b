/*
 * Plain holder of a from and a to Calendar, stored exactly as given.
 */
package gr.dorbeno.sfa.ui.calendar.utils;

import java.util.Calendar;

public class Timespan {
    public Calendar from;
    public Calendar to;

    public Timespan(Calendar from, Calendar to) {
        this.from = from;
        this.to = to;
    }
}
