/*
 * A frame layout that shows calendar data as a vertical list of days, one row per day.
 * Construction inflates the layout and connects a RecyclerView to a CalendarAgendaAdapter that
 * shares this view's CalendarDataProvider. setData then loads a cursor into that provider, sizes
 * the adapter around today and scrolls to today's row. A selection listener reaches the adapter
 * only when setData runs.
 */
package gr.dorbeno.sfa.ui.calendar.agenda.agendamode;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataDescription;
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataProvider;
import gr.dorbeno.sfa.ui.calendar.utils.CalendarSpan;
import gr.dorbeno.sfa.ui.calendar.utils.SelectionListener;

import java.util.Calendar;

public class AgendaCalendar extends FrameLayout {

    private CalendarAgendaAdapter mAdapter;
    private CalendarDataProvider mDataProvider;
    private LinearLayoutManager mLayoutManager;
    private SelectionListener mListener;

    public AgendaCalendar(@NonNull Context context) {
        super(context);
        initialize();
    }

    public AgendaCalendar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        inflate(getContext(), R.layout.calendar_mode_agenda, this);

        if (mDataProvider == null)
            mDataProvider = new CalendarDataProvider();

        RecyclerView recyclerView = findViewById(R.id.calendar_agenda_recycler);
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        // The adapter keeps this same provider instance, so the setup call in setData is visible
        // to the adapter without passing the provider again.
        mAdapter = new CalendarAgendaAdapter(getContext(), mDataProvider);
        recyclerView.setAdapter(mAdapter);
    }

    public void setData(Cursor cursor, CalendarDataDescription description) {
        if (mDataProvider == null)
            mDataProvider = new CalendarDataProvider();

        mDataProvider.setup(cursor, description);

        CalendarSpan span = mDataProvider.getSpan();
        int daysSpan = span.getDays();

        Calendar today = Calendar.getInstance();
        // Zero-based index of today inside the provider's span of days.
        int todayIndex = span.getDateIndex(today);

        mAdapter.setup(today, daysSpan, todayIndex);
        // The adapter puts one extra row before the span, so today's row is todayIndex + 1; with
        // todayIndex 5 the list scrolls to row 6.
        mLayoutManager.scrollToPosition(todayIndex + 1);

        // The listener is handed over only here, so a listener set after setData waits until the
        // next setData call.
        if (mListener != null)
            mAdapter.setOnSelectionListener(mListener);
    }

    public void setOnSelectionListener(SelectionListener listener) {
        mListener = listener;
    }
}
