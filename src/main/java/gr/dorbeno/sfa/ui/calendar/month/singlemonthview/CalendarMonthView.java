/*
 * Shows one month page, with a title and a RecyclerView of day cells driven by a
 * CalendarMonthAdapter. Each setupAdapter call replaces the adapter with a new one built on the
 * current provider, focused on the given date and reporting clicks back here, and onDayClicked
 * passes that date to the SelectionListener. The provider is captured when the adapter is built,
 * so setDataProvider has to come before setMonth, as MonthPagerAdapter does. The adapter made
 * during construction has no provider and shows no item lines.
 */
package gr.dorbeno.sfa.ui.calendar.month.singlemonthview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.activities.calendar.adapters.MonthLayoutManager;
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataProvider;
import gr.dorbeno.sfa.ui.calendar.utils.SelectionListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarMonthView extends RelativeLayout implements CalendarMonthAdapter.ClickListener {

    private RecyclerView mRecycler;
    private CalendarMonthAdapter mAdapter;
    private CalendarDataProvider mDataProvider;
    private SelectionListener mSelectionListener;
    private TextView mTitleText;

    public CalendarMonthView(Context context) {
        super(context);
        initialize();
    }

    public CalendarMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        inflate(getContext(), R.layout.calendar_view_month, this);
        mRecycler = findViewById(R.id.calendar_month_recycler);
        MonthLayoutManager layoutManager = new MonthLayoutManager(getContext(), 7);
        mRecycler.setLayoutManager(layoutManager);
        mTitleText = findViewById(R.id.calendar_month_title);
        // Gives the recycler an adapter focused on the present date before any setMonth call.
        fillMonthData();
    }

    private void fillMonthData() {
        Calendar calendar = Calendar.getInstance();
        setupAdapter(calendar);
    }

    public void setMonth(int month, int year) {
        Calendar calendar = Calendar.getInstance();
        // Day 1 is the date the adapter's cell offsets count from.
        calendar.set(year, month, 1);
        setTitle(calendar);
        setupAdapter(calendar);
    }

    private void setTitle(Calendar calendar) {
        // Formats with the default locale as an abbreviated month name and a four-digit year, then
        // upper-cases it.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
        String formattedDate = sdf.format(calendar.getTime());
        mTitleText.setText(formattedDate.toUpperCase());
    }

    private void setupAdapter(Calendar calendar) {
        mAdapter = new CalendarMonthAdapter(getContext(), mDataProvider);
        mAdapter.focusDate(calendar);
        mAdapter.setOnClickListener(this);
        mRecycler.setAdapter(mAdapter);
    }

    public void setDataProvider(CalendarDataProvider provider) {
        mDataProvider = provider;
    }

    public void setOnSelectionListener(SelectionListener listener) {
        // Read at click time in onDayClicked, so adapters made by later setMonth calls report to
        // it too.
        mSelectionListener = listener;
        // Binds to the current adapter; a later setMonth hooks its new adapter up as well.
        mAdapter.setOnClickListener(this);
    }

    @Override
    public void onDayClicked(Calendar calendar) {
        if (mSelectionListener != null) {
            mSelectionListener.onMonthDaySelected(calendar);
        }
    }
}
