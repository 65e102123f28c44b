/*
 * Builds and binds agenda day rows for CalendarAgendaAdapter. createViewHolder inflates the day
 * layout for view type 0 and attaches the given click listener to the row. updateViewHolder passes
 * the day and provider on to AgendaDayViewHolder.
 */
package gr.dorbeno.sfa.ui.calendar.agenda.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.calendar.data.CalendarDataProvider;

import java.util.Calendar;

public class AgendaViewHolderFactory {

    private static final int AGENDA_ITEM_VIEW = 0;

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type, View.OnClickListener listener) {
        // Any type other than AGENDA_ITEM_VIEW returns null.
        RecyclerView.ViewHolder vh = null;

        if (type == AGENDA_ITEM_VIEW) {
            // attachToRoot is false because RecyclerView adds the row itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_view_agenda_day, parent, false);
            v.setOnClickListener(listener);
            vh = new AgendaDayViewHolder(v);
        }
        return vh;
    }

    public static void updateViewHolder(Context context, RecyclerView.ViewHolder holder, Calendar day, CalendarDataProvider dataProvider) {

        // Holders of any other class are left unchanged.
        if (holder instanceof AgendaDayViewHolder)
            ((AgendaDayViewHolder)holder).update(context, day, dataProvider);
    }

}
