/*
 * Formats chart axis values as Greek month abbreviations, picking an entry of mMonths from the
 * value's integer part modulo twelve. Private helpers turn a running day count into a year, a
 * 0-based month and a day of month by adding up month lengths under leap-year rules.
 */
package gr.dorbeno.sfa.reports.formatters;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import gr.dorbeno.sfa.reports.XData;

import java.util.HashMap;

public class DayAxisValueFormatter implements IAxisValueFormatter
{
    protected String[] mMonths = new String[] {
            "Ιαν", "Φεβ", "Μαρ", "Απρ", "Μαϊ", "Ιουν", "Ιουλ", "Αυγ", "Σεπ", "Οκτ", "Νοε", "Δεκ"

    };
    private BarLineChartBase<?> chart;
    private HashMap<Float, XData> mapping;

    public DayAxisValueFormatter(BarLineChartBase<?> chart, HashMap<Float, XData> mapping)
    {
        this.chart = chart;
        this.mapping = mapping;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis)
    {
        // The value is truncated and then wrapped, so 13.7 gives index 1, the second entry. The
        // value must be non-negative, because Java's remainder keeps the sign.
        return mMonths[(int)value % mMonths.length];
    }

    private int getDaysForMonth(int month, int year) {

        // month is 0-based

        if (month == 1) {
            boolean is29Feb = false;

            // Before 1582 every fourth year is a leap year, and years below 1 are shifted up by
            // one first, so year -1 counts as 0 and is leap. Year 1582 itself fails both tests and
            // gets 28.
            if (year < 1582)
                is29Feb = ((year < 1) ? year + 1 : year) % 4 == 0;
            else if (year > 1582)
                is29Feb = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);

            return is29Feb ? 29 : 28;
        }

        if (month == 3 || month == 5 || month == 8 || month == 10)
            return 30;
        else
            return 31;
    }

    private int determineMonth(int dayOfYear) {
        int month = -1;
        int days = 0;

        // Whole months are added until the total reaches dayOfYear. For 40, January brings 31 and
        // February (2016, leap) brings 60, so 1 is returned. Zero or less skips the loop, and max
        // then gives 0.
        while (days < dayOfYear) {
            month = month + 1;

            if (month >= 12)
                month = 0;

            int year = determineYear(days);
            days += getDaysForMonth(month, year);
        }

        return Math.max(month, 0);
    }

    private int determineDayOfMonth(int days, int month) {

        int count = 0;
        int daysForMonths = 0;

        while (count < month) {

            int year = determineYear(daysForMonths);
            daysForMonths += getDaysForMonth(count % 12, year);
            count++;
        }

        return days - daysForMonths;
    }

    private int determineYear(int days) {

        if (days <= 366)
            return 2016;
        else if (days <= 730)
            return 2017;
        else if (days <= 1094)
            return 2018;
        else if (days <= 1458)
            return 2019;
        else
            return 2020;
    }
}
