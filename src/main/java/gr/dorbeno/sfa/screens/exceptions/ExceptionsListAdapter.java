/*
 * Binds rows of an errors cursor to list items showing an exception message and its time. Each row
 * is rebuilt as an ExceptionLog from the cursor's current position. The adapter is itself the
 * click listener on every item view; on a tap it moves the cursor to the tapped row and passes a
 * fresh ExceptionLog to the registered ClickListener.
 */
package gr.dorbeno.sfa.screens.exceptions;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.lists.listadapters.CursorRecyclerAdapter;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;
import gr.dorbeno.sfa.utils.errors.ExceptionLog;

import java.util.Calendar;

/**
 * List adapter to show an exception row
 */
public class ExceptionsListAdapter extends CursorRecyclerAdapter<ExceptionsListAdapter.ExceptionViewHolder> implements View.OnClickListener

{

	private ClickListener mListener;

	public ExceptionsListAdapter(final Context context, final Cursor cursor)
	{
		super(context, cursor);
	}

	@Override
	public ExceptionViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		// Inflate the layout
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_exception, parent, false);
		// One listener serves all rows; the tapped row is found later from the view's adapter
		// position.
		view.setOnClickListener(this);
		return new ExceptionViewHolder(view);
	}

	@Override
	protected void onBindViewHolder(final ExceptionViewHolder holder, final int position, final Cursor cursor)
	{
		final ExceptionLog log = new ExceptionLog(cursor);
		holder.mMessageText.setText(log.message);
		try
		{
			// The timestamp is stored as numeric text; parseLong turns a value such as "1500" into
			// 1500 before it is converted to a Calendar and formatted as date and time.
			final Calendar bindDate = DateTimeUtils.getCalendarFromTS(Long.parseLong(log.timestamp));
			final String formattedDate = DateTimeUtils.prettify(bindDate.getTime(), DateTimeUtils.DateMode.DATETIME, mContext);

			holder.mTimeText.setText(formattedDate);
		}
		catch (final Exception ex)
		{
			// Any failure, such as a null or non-numeric timestamp, falls back to showing the raw
			// text.
			holder.mTimeText.setText(log.timestamp);
		}
	}

	public static class ExceptionViewHolder extends RecyclerView.ViewHolder
	{

		TextView mMessageText;
		TextView mTimeText;

		ExceptionViewHolder(View itemView)
		{
			super(itemView);
			mMessageText = (TextView) itemView.findViewById(R.id.exception_message);
			mTimeText = (TextView) itemView.findViewById(R.id.exception_time);
		}
	}

	@Override
	protected void setupRecycler()
	{

	}

	@Override
	public void onClick(final View v)
	{
		// With no listener set, taps are ignored.
		if (mListener != null)
		{
			int adapterPosition = mRecyclerView.getChildAdapterPosition(v);
			// The cursor must be moved because ExceptionLog reads whichever row the cursor
			// currently points at.
			mCursor.moveToPosition(adapterPosition);
			ExceptionLog exceptionLog = new ExceptionLog(mCursor);
			mListener.onExceptionClicked(exceptionLog);
		}
	}

	public interface ClickListener
	{

		void onExceptionClicked(ExceptionLog error);
	}

	public void setOnClickListener(ClickListener listener)
	{
		mListener = listener;
	}
}
