/*
 * Callback interface that reports a selected month day as a Calendar.
 */
package gr.dorbeno.sfa.ui.calendar.utils;

import java.util.Calendar;

public interface SelectionListener {
    void onMonthDaySelected(Calendar selectedCalendar);
}
