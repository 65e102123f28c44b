/*
 * Shows the rows of a call log cursor in a RecyclerView and lets the user toggle a selection on
 * them. Each inflated item gets this adapter as its click listener. A click adds or removes the
 * item's adapter position in selectedCalls and asks for that item to be rebound. Binding reads the
 * name, number, duration, date and type columns of the cursor row and shows a check mark for
 * selected positions.
 */
package gr.dorbeno.sfa.screens.callLog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.lists.listadapters.CursorRecyclerAdapter;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.date.DateFormatCacher;

import java.util.Date;

/**
 * Call Log list adapter for all call logs
 */
@SuppressWarnings("unused")
public class CallLogListAdapter extends CursorRecyclerAdapter<CallLogListAdapter.CallLogViewHolder> implements View.OnClickListener {

    /**
     * Holds adapter positions, not call ids, so a selection matches the right calls only while the
     * cursor keeps the same rows in the same order. Its Parcelable form lets the selection be put
     * into a Bundle.
     */
    public ParcelableIntegerArrayList selectedCalls = new ParcelableIntegerArrayList();

    public CallLogListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    protected void setupRecycler() {
    }

    @Override
    public void onClick(View v) {

        // The position is boxed to Integer, so contains and remove work by value and remove
        // deletes the position itself, not the element at that index.
        if(selectedCalls.contains(mRecyclerView.getChildAdapterPosition(v))){
            selectedCalls.remove(mRecyclerView.getChildAdapterPosition(v));
        }
        else {
            selectedCalls.add(mRecyclerView.getChildAdapterPosition(v));
        }
        // Rebinding just this item makes onBindViewHolder show or hide its check mark.
        notifyItemChanged(mRecyclerView.getChildAdapterPosition(v));
    }

    @NonNull
    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_call_log, viewGroup, false);
        itemView.setOnClickListener(this);
        return new CallLogViewHolder(itemView);
    }

    @Override
    protected void onBindViewHolder(@NonNull CallLogViewHolder holder, int pos, @NonNull Cursor cursor) {

        // INVISIBLE rather than GONE keeps the check mark's space, so the row layout does not
        // shift when it is toggled.
        if(selectedCalls.contains(pos)){
            holder.mCheckedImageView.setVisibility(View.VISIBLE);
        }
        else {
            holder.mCheckedImageView.setVisibility(View.INVISIBLE);

        }
        String callerName = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
        // A null cached name means no contact name is stored for the number, so a fixed string is
        // shown instead.
        if(callerName == null) {
            holder.mContactNameText.setText(R.string.unknown_number);
        }
        else {
            holder.mContactNameText.setText(callerName);
        }
        holder.mNumberText.setText(cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)));

        // DURATION is in seconds and is shown as text such as "42 sec".
        String time = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)) + " sec";

        holder.mDurationText.setText(time);

        String date = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
        // DATE holds milliseconds since the epoch, which are parsed into a Date and formatted as
        // day, month, year, hours and minutes.
        String dateString = DateFormatCacher.getFastDateFormat("dd-MMM-yyyy HH:mm").format(new Date(Long.parseLong(date)));
        holder.mDateText.setText(dateString);
        String callType = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
        Drawable drawable;
        // In the CallLog constants, type 1 is an incoming call and type 2 an outgoing one. Every
        // other type, missed calls included, gets the missed-call icon.
        switch (callType) {
            case "1":
                drawable = ContextExtKt.getDrawableResource(mContext, R.drawable.ic_call_received);
                holder.mTypeImageView.setImageDrawable(drawable);
                break;
            case "2":
                drawable = ContextExtKt.getDrawableResource(mContext, R.drawable.ic_call_made);
                holder.mTypeImageView.setImageDrawable(drawable);
                break;
            default:
                drawable = ContextExtKt.getDrawableResource(mContext, R.drawable.ic_phone_missed);
                holder.mTypeImageView.setImageDrawable(drawable);
        }

    }

    /**
     * Looks up each row's views once, when the holder is created, so binding only has to set
     * values.
     */
    static class CallLogViewHolder extends RecyclerView.ViewHolder {

        private final TextView mContactNameText;
        private final TextView mNumberText;
        private final TextView mDurationText;
        private final TextView mDateText;
        private final ImageView mCheckedImageView;
        private final ImageView mTypeImageView;

        CallLogViewHolder(View itemView) {
            super(itemView);
            mContactNameText = itemView.findViewById(R.id.call_log_name);
            mNumberText = itemView.findViewById(R.id.call_log_number);
            mDurationText = itemView.findViewById(R.id.call_log_time);
            mDateText = itemView.findViewById(R.id.call_log_date);
            mCheckedImageView = itemView.findViewById(R.id.call_log_check_mark);
            mTypeImageView = itemView.findViewById(R.id.call_log_image);
        }
    }
}
