/*
 * Base RecyclerView adapter that shows the rows of a database Cursor it holds and replaces. The
 * item count comes from the cursor, and binding moves the cursor to the row before passing it to
 * the subclass's three-argument onBindViewHolder. Subclasses also supply setupRecycler, run when
 * the adapter is attached.
 */
package gr.dorbeno.sfa.ui.lists.listadapters;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.utils.errors.ErrorReporter;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Cursor mCursor;
    protected Context mContext;
    protected RecyclerView mRecyclerView;

    public CursorRecyclerAdapter(final Context context, final Cursor cursor) {
        this.mContext = context;
        this.mCursor = cursor;
    }

    protected abstract void setupRecycler();

    protected abstract void onBindViewHolder(VH viewHolder, int position, Cursor cursor);

    public void updateCursor(final Cursor cursor) {
        updateCursor(cursor, true);
    }

    /**
     * Closes the previous cursor unless the same instance is passed again, then redraws the whole
     * list; the new cursor is in turn closed by a later call with a different one.
     */
    public void updateCursor(final Cursor cursor, final boolean bNotify) {
        if (mCursor != null && mCursor != cursor) {
            mCursor.close();
        }
        this.mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final VH viewHolder, final int position) {
        // A null or closed cursor skips binding, and any exception is reported instead of thrown.
        try {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.moveToPosition(position);
                onBindViewHolder(viewHolder, position, mCursor);
            }
        } catch (final Exception e) {
            ErrorReporter.reportError(e);
        }

    }

    @Override
    public int getItemCount() {
        int count = 0;
        try {
            if (mCursor != null && !mCursor.isClosed()) {
                count = mCursor.getCount();
            }
        } catch (final Exception e) {
            // an unusable cursor counts as empty
        }
        return count;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored before setupRecycler runs so subclasses can use getRecyclerView there; before
        // attachment it returns null.
        mRecyclerView = recyclerView;
        setupRecycler();
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

}
