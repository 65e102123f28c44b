/*
 * Fills one agenda row with a date label, a weekday label and a stack of text lines, one for each
 * calendar item of that day. update formats the date, adding the year only outside the current
 * year, and marks today with white text on red. showData then clears the line container and
 * rebuilds it from dataProvider.getDayData. Rows are recycled, so clearing the lines and resetting
 * the colours in the else branch stop a reused row from showing another day's items or highlight.
 */
package gr.dorbeno.sfa.ui.calendar.agenda.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataProvider;
import gr.dorbeno.sfa.ui.calendar.data.CalendarItem;
import gr.dorbeno.sfa.ui.calendar.utils.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

class AgendaDayViewHolder extends RecyclerView.ViewHolder {

    private final TextView mDateText;
    private final TextView mDayText;
    private final LinearLayout mLines;

    AgendaDayViewHolder(@NonNull View itemView) {
        super(itemView);

        mDateText = itemView.findViewById(R.id.agenda_day_view_date);
        mDayText = itemView.findViewById(R.id.agenda_day_view_day);
        mLines = itemView.findViewById(R.id.agenda_day_view_lines);
    }

    void update(Context context, Calendar day, CalendarDataProvider dataProvider) {

        boolean isToday = CalendarUtils.isToday(day);
        // Compared against the current moment, so the year is shown for any day outside this
        // calendar year.
        boolean isSameYear = CalendarUtils.isSameYear(day, Calendar.getInstance());

        Date theDate = day.getTime();
        SimpleDateFormat dateFormat;

        if (isSameYear)
            dateFormat = new SimpleDateFormat("MMM dd");
        else
            dateFormat = new SimpleDateFormat("MMM dd yyyy");

        mDateText.setText(dateFormat.format(theDate));

        // Full weekday name, using the default locale.
        dateFormat = new SimpleDateFormat("EEEE");
        mDayText.setText(dateFormat.format(theDate));

        if (isToday) {
            mDateText.setTextColor(Color.WHITE);
            mDateText.setBackgroundColor(Color.RED);
        } else {
            // Resets a highlight left over from a recycled row that last showed today.
            mDateText.setTextColor(Color.GRAY);
            mDateText.setBackgroundColor(Color.TRANSPARENT);
        }

        showData(context, day, dataProvider);
    }

    private void showData(Context context, Calendar day, CalendarDataProvider dataProvider) {

        // Without this, items from the day this row showed before would stay in place.
        mLines.removeAllViews();

        ArrayList<CalendarItem> items = dataProvider.getDayData(day);

        for (CalendarItem item : items) {

            TextView text = new TextView(context);
            ViewGroup.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

            // A line reads start time, end time, then title, for example "09:00 - 10:30 Visit", in
            // 24-hour format.
            String time = formatter.format(item.from) + " - " + formatter.format(item.to);
            text.setText(time + " " + item.title);
            text.setEllipsize(TextUtils.TruncateAt.END);
            // Long titles are cut to two lines, ending in an ellipsis.
            text.setMaxLines(2);
            text.setTextColor(Color.WHITE);
            // With no unit given, 18 is taken as scaled pixels.
            text.setTextSize(18);

            // A 2dp margin converted to pixels for the screen density.
            int margin = dpToPx(context, 2);

            ((LinearLayout.LayoutParams)param).setMargins(margin, margin, margin, margin);
            text.setLayoutParams(param);
            // Each line's background is the item's own colour.
            text.setBackgroundColor(item.color);

            mLines.addView(text);
        }
    }

    private int dpToPx(Context context, int value) {
        // The result is truncated to int; at density 1.5, 2dp becomes 3 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
