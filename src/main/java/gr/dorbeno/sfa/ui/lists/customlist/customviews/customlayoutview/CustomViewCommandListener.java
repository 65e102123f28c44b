/*
 * Links widget commands from list rows to a CustomViewAdapter: refresh requests become
 * notifyItemChanged, and removals delete from the in-memory cursor when there is one, otherwise
 * from the Store, then redraw all rows. No list-item command is handled locally.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview;

import android.content.Context;
import android.database.Cursor;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.memorycursor.MemoryCursor;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.SelectColorSizeValueCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.BaseCommandListener;
import gr.dorbeno.sfa.utils.store.Store;

public class CustomViewCommandListener extends BaseCommandListener {

    private final CustomViewAdapter mAdapter;


    public CustomViewCommandListener(final Context context, final Store store, final CustomViewAdapter adapter) {
        super(context, store);
        mAdapter = adapter;
    }


    @Override
    protected void onListItemCommandFinished(final ListItemCommand command) {

        // The colour/size selection result is only printed; nothing else is updated here.
        if (command instanceof SelectColorSizeValueCommand) {
            System.out.println(((SelectColorSizeValueCommand) command).getResult());
        }
    }


    @Override
    protected boolean executeLocalListItemCommand(final ListItemCommand command) {
        // Returning false reports that no command is handled locally.
        return false;
    }


    @Override
    protected void onRefreshPosition(final int position) {
        mAdapter.notifyItemChanged(position);
    }


    /**
     * E.g. a removal on a MemoryCursor list drops the row from that cursor and leaves the Store
     * unchanged; on any other cursor only the Store entry is deleted.
     */
    @Override
    public void onRemoveItem(final CursorRow dataAtPosition) {
        Cursor cursor = mAdapter.getCurrentCursor();
        if (cursor instanceof MemoryCursor) {
            ((MemoryCursor) cursor).removeItem(dataAtPosition);
        } else {
            mStore.deleteItem(dataAtPosition);
        }

        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onAddItem(final CursorRow row) {
        // The returned cursor is not used; adding only redraws all rows.
        mAdapter.getCurrentCursor();

        mAdapter.notifyDataSetChanged();
    }
}
