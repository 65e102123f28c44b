/*
 * Turns a date search field into an SQL condition that requires the column's datetime to fall
 * between a start and an end bound, with each bound aligned to whole days. The constructor copies
 * the caption and column from the general definition. getFilterChange takes a single value, which
 * is either a preset marker from DateSearchItemView or a formatted date.
 * getSpecificDateFilterChange takes an explicit first and last date. Both wrap the resulting text
 * in a FilterChange, and the text is null when there is nothing to restrict.
 */
package gr.dorbeno.sfa.ui.search.itemdefinitions.items;

import android.content.Context;

import gr.dorbeno.sfa.ui.comboitemshandler.ComboItemsHandler;
import gr.dorbeno.sfa.ui.search.filters.FilterChange;
import gr.dorbeno.sfa.ui.search.itemdefinitions.GeneralSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.itemdefinitions.SpecificSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.view.CustomSearchView;
import gr.dorbeno.sfa.ui.search.view.items.DateSearchItemView;
import gr.dorbeno.sfa.ui.search.view.items.SearchItemView;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;

import java.util.Calendar;
import java.util.Objects;

public class DateSearchItemDefinition extends SpecificSearchItemDefinition {

    public String caption;

    public String columnName;

    private final boolean isSQLFormat;

    public DateSearchItemDefinition(GeneralSearchItemDefinition gsid) {
        super(gsid);

        this.caption = gsid.caption;
        this.columnName = gsid.columnName;
        // Boolean.parseBoolean is true only for "true" in any letter case, so a null or any other
        // string gives false.
        this.isSQLFormat = Boolean.parseBoolean(gsid.sqlFormat);
    }

    @Override
    public SearchItemView getView(Context context, CustomSearchView parent, ComboItemsHandler itemsHandler) {
        return new DateSearchItemView(context, this, parent);
    }

    @Override
    public FilterChange getFilterChange(String value) {
        return new FilterChange(this, getFilterText(value));
    }

    public FilterChange getSpecificDateFilterChange(String value1, String value2) {
        return new FilterChange(this, getFilterText(value1, value2));
    }

    /**
     * Both ends are required, and a null on either side yields null text. The start is floored to
     * 00:00:00 on value1's day and the end is set to 23:59:00 on value2's day. For example, days D
     * and D+2 produce the range D 00:00:00 to D+2 23:59:00.
     */
    private String getFilterText(String value1, String value2) {
        if (value1 != null && value2 != null) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateTimeUtils.getDateFromFormattedString(value1));
            // Milliseconds are left as they are, but the output pattern has no field for them, so
            // they never reach the SQL.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            String start = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");

            // The same calendar is reused. setTime replaces every field, so nothing from the start
            // bound carries into the end bound.
            calendar.setTime(DateTimeUtils.getDateFromFormattedString(value2));
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 0);
            String end = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");

            // columnName is inserted unquoted as an SQL expression, while the bounds are quoted.
            // Wrapping both sides in SQLite's datetime() makes the comparison work on normalised
            // date values rather than on raw text.
            return String.format(" datetime(%s) >= datetime('%s') AND datetime(%s) <= datetime('%s')", columnName, start, columnName, end);
        }
        return null;
    }

    /**
     * @param value - it is also marker for combo box selected item from dates
     */
    private String getFilterText(String value) {
        // The value is compared against String.valueOf of each DateSearchItemView marker constant.
        // Any string that matches no marker is parsed as a formatted date.
        if (value == null) return null;

        // The presets are relative to the current time in the default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        String start = null;
        String end = null;

        // today
        if (value.equals(String.valueOf(DateSearchItemView.TODAY))) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            start = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 0);
            end = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");

        // yesterday
        } else if (value.equals(String.valueOf(DateSearchItemView.YESTERDAY))) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            start = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 0);
            end = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");

        // tomorrow
        } else if (value.equals(String.valueOf(DateSearchItemView.TOMORROW))) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            start = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 0);
            end = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");

        // current week
        } else if (value.equals(String.valueOf(DateSearchItemView.THIS_WEEK))) {
            // The first day of the week comes from the calendar's locale. Setting DAY_OF_WEEK
            // moves within the current week, and adding 6 days reaches its last day. For example,
            // with Monday first and today a Thursday, the range runs from Monday 00:00:00 to
            // Sunday 23:59:00.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            start = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");
            calendar.add(Calendar.DAY_OF_WEEK, 6);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 0);
            end = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");

        // current month
        } else if (value.equals(String.valueOf(DateSearchItemView.THIS_MONTH))) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            start = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");
            // getActualMaximum gives the length of the current month, such as 30 for April or 28
            // or 29 for February.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            end = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");

        // no date restriction
        } else if (value.equals(String.valueOf(DateSearchItemView.NO_SELECTION))) {
            // Returns before the format call, so "no selection" produces null text rather than a
            // condition.
            return null;
        } else {
            // This is a single date chosen by the user. Its day is covered from 00:00:00 to
            // 23:59:59.
            calendar.setTime(DateTimeUtils.getDateFromFormattedString(value));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            start = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            end = DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss");

        }

        // Every branch that reaches this line has assigned both start and end.
        return String.format(" datetime(%s) >= datetime('%s') AND datetime(%s) <= datetime('%s')", columnName, start, columnName, end);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal definitions get equal
        // hashes.
        return Objects.hash(caption, columnName, isSQLFormat);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        // isAssignableFrom also accepts subclasses of this type.
        if (!DateSearchItemDefinition.class.isAssignableFrom(o.getClass())) {
            return false;
        }

        final DateSearchItemDefinition other = (DateSearchItemDefinition) o;

        if (!Objects.equals(this.caption, other.caption)) {
            return false;
        }

        if (!Objects.equals(this.columnName, other.columnName)) {
            return false;
        }

        return this.isSQLFormat == other.isSQLFormat;
    }

    @Override
    public String getKey() {
        // The key joins caption and column with no separator, and a null field appears as "null".
        return caption  + columnName;
    }
}
