/*
 * Fills a fixed grid of 42 day cells for one month. Each cell shows a date number, a highlight for
 * today, a background set by whether the day is in the focused month, and one colored line per
 * item the provider returns for that day. focusDate must run before binding, because it stores the
 * focused calendar and the offset that maps a cell position to a day count from it. Binding and
 * clicks use the same getDaysDif mapping, so a click reports the date its cell shows.
 */
package gr.dorbeno.sfa.ui.calendar.month.singlemonthview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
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
import gr.dorbeno.sfa.utils.ContextExtKt;

import java.util.Calendar;
import java.util.List;

public class CalendarMonthAdapter extends RecyclerView.Adapter<CalendarMonthAdapter.CalendarMonthViewHolder> implements View.OnClickListener {

    private final Context mContext;
    private boolean mStartWithSunday = false;
    private int mMonthStartingDayOfWeek;
    private int initialFix;
    private RecyclerView mRecyclerView;
    private ClickListener mListener;
    private Calendar mCalendar;
    private final CalendarDataProvider mDataProvider;

    CalendarMonthAdapter(Context context, CalendarDataProvider provider) {
        mContext = context;
        mDataProvider = provider;
    }

    /**
     * Sets the start weekday and, when needed, initialFix. The fix is only ever assigned here, so
     * each instance expects one call, which CalendarMonthView makes on each new adapter.
     */
    void focusDate(Calendar calendar) {
        int monthFocused = calendar.get(Calendar.MONTH);
        int yearFocused = calendar.get(Calendar.YEAR);
        mMonthStartingDayOfWeek = CalendarUtils.getDayOfWeek(monthFocused, yearFocused);
        // This is the offset of cell 0 before any fix; with a start weekday of 3 it is 0-3+1+1 =
        // -1, one day before mCalendar.
        int difDays = getDaysDif(0, false);
        // A positive offset would put day 1 before the grid's first cell; with a start weekday of
        // 1, difDays is 1 and initialFix is -7, so cell 0 becomes 0-1+2-7 = -6 and day 1 lands in
        // cell 6.
        if (difDays > 0) {
            // Don't show previous  week if days of first week are not available
            initialFix = -6 - difDays;
        }
        mCalendar = calendar;
    }

    @NonNull
    @Override
    public CalendarMonthViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_view_month_day, parent, false);
        view.setOnClickListener(this);
        return new CalendarMonthViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CalendarMonthViewHolder holder, int position) {
        // Cloned so that adding the cell's day offset leaves mCalendar, which every cell and click
        // start from, unchanged.
        Calendar dayCalendar = (Calendar) mCalendar.clone();
        dayCalendar.add(Calendar.DAY_OF_MONTH, getDaysDif(position,true));
        boolean isToday = CalendarUtils.isToday(dayCalendar);
        boolean isInCurrentMonth = CalendarUtils.isSameMonth(mCalendar, dayCalendar);
        holder.mDateText.setText(String.valueOf(dayCalendar.get(Calendar.DAY_OF_MONTH)));
        if (isToday) {
            holder.mDateText.setTextColor(Color.WHITE);
            holder.mDateText.setBackgroundColor(Color.RED);
        }
        int backgroundColor = ContextExtKt.getAttrColor(holder.itemView.getContext(), R.attr.colorSurface);
        // Days from the neighboring months get the background color instead of the surface color.
        if (!isInCurrentMonth) {
            backgroundColor = ContextExtKt.getAttrColor(holder.itemView.getContext(), R.attr.colorBackground);
        }
        holder.mView.setBackgroundColor(backgroundColor);
        // mLines is cleared before items are added, so a rebound holder shows only this day's rows.
        showData(holder, dayCalendar);
    }

    @Override
    public int getItemCount() {
        // Six rows of seven cells; getDaysDif decides which dates fill them.
        return 42;
    }

    private int getDaysDif(int position, boolean addFix) {
        // Takes the cell position minus the start weekday plus one, adds one more because
        // mStartWithSunday is false, and adds initialFix when binding or clicking.
        return position - mMonthStartingDayOfWeek + 1 + (mStartWithSunday ? 0 : 1) + (addFix ? initialFix : 0);
    }

    private void showData(CalendarMonthViewHolder holder, Calendar calendar) {
        // Cleared even when there is no provider, so a recycled cell never keeps lines from
        // another day.
        holder.mLines.removeAllViews();
        if (mDataProvider == null) {
            return;
        }
        List<CalendarItem> data = mDataProvider.getDayData(calendar);
        for (CalendarItem item : data) {
            TextView text = new TextView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            text.setText(item.title);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setMaxLines(1);
            text.setTextColor(Color.WHITE);
            text.setTextSize(10);
            int margin = dpToPx(mContext, 2);
            params.setMargins(margin, margin, margin, margin);
            text.setLayoutParams(params);
            text.setBackgroundColor(item.color);
            holder.mLines.addView(text);
        }
    }

    static class CalendarMonthViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView mDateText;
        TextView mCountText;
        LinearLayout mLines;

        CalendarMonthViewHolder(View v) {
            super(v);
            mView = v;
            mDateText = v.findViewById(R.id.month_dayview_date);
            mCountText = v.findViewById(R.id.month_dayview_count);
            mLines = v.findViewById(R.id.month_dayview_lines);
        }
    }

    /**
     * The argument is in dp and the result is pixels, so 2 becomes 2 times the display density.
     */
    private int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for onClick, which needs it to turn the clicked view back into its adapter
        // position.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            int pos = mRecyclerView.getChildAdapterPosition(v);
            Calendar calendar = (Calendar) mCalendar.clone();
            // Uses the same offset as onBindViewHolder, so the reported date matches the clicked
            // cell.
            calendar.add(Calendar.DAY_OF_MONTH, getDaysDif(pos, true));
            mListener.onDayClicked(calendar);
        }
    }

    public void setOnClickListener(ClickListener listener) {
        mListener = listener;
    }

    public interface ClickListener {
        void onDayClicked(Calendar calendar);
    }
}
