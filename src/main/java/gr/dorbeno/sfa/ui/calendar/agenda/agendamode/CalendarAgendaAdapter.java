/*
 * Maps RecyclerView positions to calendar days counted from a focused date, and binds each row
 * through AgendaViewHolderFactory. The adapter is also the click listener for every row. onClick
 * runs the same day arithmetic on the clicked row's position and reports that day to the
 * SelectionListener. setup must run before any row is bound, since binding clones mFocusedDate.
 */
package gr.dorbeno.sfa.ui.calendar.agenda.agendamode;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.ui.calendar.agenda.views.AgendaViewHolderFactory;
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataProvider;
import gr.dorbeno.sfa.ui.calendar.utils.SelectionListener;

import java.util.Calendar;

public class CalendarAgendaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private final Context mContext;
    private Calendar mFocusedDate;
    private int mFocusedIndex;
    private final CalendarDataProvider mDataProvider;
    private int mDaysSpan;
    private RecyclerView mRecyclerView;
    private SelectionListener mSelectionListener;

    public CalendarAgendaAdapter(Context context, CalendarDataProvider dataProvider) {
        mContext = context;
        mDataProvider = dataProvider;
    }

    public void setup(Calendar focusedDate, int daysSpan, int dateIndex) {
        mFocusedDate = focusedDate;
        mFocusedIndex = dateIndex + 1;
        // One padding row at each end of the span. With daysSpan 10 and dateIndex 3 there are 12
        // rows and the focused date sits at position 4; position 0 shows focusedDate minus 4 days
        // and position 11 shows plus 7 days.
        mDaysSpan = daysSpan + 2;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type whose value matches AGENDA_ITEM_VIEW in the factory.
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return AgendaViewHolderFactory.createViewHolder(parent, viewType, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Cloned so that adding days does not move the shared focused date.
        Calendar day = (Calendar) mFocusedDate.clone();
        day.add(Calendar.DAY_OF_MONTH, position - mFocusedIndex);
        AgendaViewHolderFactory.updateViewHolder(mContext,holder, day, mDataProvider);
    }

    @Override
    public int getItemCount() {
        // Before setup, mDaysSpan is still 0, so the list is empty.
        if (mDataProvider != null)
            return mDaysSpan;
        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so onClick can turn a clicked view back into its adapter position.
        mRecyclerView = recyclerView;
    }

    public void setOnSelectionListener(SelectionListener listener) {
        mSelectionListener = listener;
    }

    @Override
    public void onClick(View v) {
        int position = mRecyclerView.getChildAdapterPosition(v);
        Calendar selectedDay = (Calendar) mFocusedDate.clone();
        selectedDay.add(Calendar.DAY_OF_MONTH, position - mFocusedIndex);

        if (mSelectionListener != null)
            mSelectionListener.onMonthDaySelected(selectedDay);
    }
}
