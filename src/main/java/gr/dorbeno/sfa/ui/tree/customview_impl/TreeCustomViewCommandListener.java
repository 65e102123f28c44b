/*
 * Connects commands raised by custom row views to a FlatTreeAdapter. Refresh requests redraw the
 * given position, and add or remove requests edit the adapter's items. Local list commands are
 * never claimed here, and nothing runs when a command finishes.
 */
package gr.dorbeno.sfa.ui.tree.customview_impl;

import android.content.Context;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewHolder;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.BaseCommandListener;
import gr.dorbeno.sfa.ui.tree.FlatTreeAdapter;
import gr.dorbeno.sfa.utils.store.Store;

class TreeCustomViewCommandListener extends BaseCommandListener {

    private final FlatTreeAdapter<CustomViewHolder, CursorRow> mAdapter;

    public TreeCustomViewCommandListener(Context context, Store store, FlatTreeAdapter<CustomViewHolder, CursorRow> adapter) {
        super(context, store);
        mAdapter = adapter;
    }

    /**
     * Returns false for every command, reporting none as handled locally.
     */
    @Override
    protected boolean executeLocalListItemCommand(ListItemCommand command) {
        return false;
    }

    @Override
    protected void onListItemCommandFinished(ListItemCommand command) {

    }

    @Override
    protected void onRefreshPosition(int position) {
        // Only the one row is redrawn; the tree structure is left unchanged.
        mAdapter.notifyItemChanged(position);
    }

    @Override
    public void onRemoveItem(CursorRow item) {
        mAdapter.removeItem(item);
    }

    @Override
    public void onAddItem(CursorRow item) {
        mAdapter.addItem(item);
    }

    /**
     * Replaces the inherited mContext, so commands run after this call use the new context.
     */
    public void setContext(Context context) {
        mContext = context;
    }
}
