/*
 * Declares the contract a tree list uses to pick each row's layout and to react to selection, with
 * selection state held in a Store passed in on every call. An adapter can be attached so
 * subclasses can redraw rows after a change; until useAdapter is called, mAdapter stays null.
 */
package gr.dorbeno.sfa.ui.tree.customview_impl.layoutbehaviors;

import android.content.Context;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewHolder;
import gr.dorbeno.sfa.ui.tree.FlatTreeAdapter;
import gr.dorbeno.sfa.utils.store.Store;

public abstract class LayoutBehavior {

    protected FlatTreeAdapter<CustomViewHolder, CursorRow> mAdapter;


    public void useAdapter(FlatTreeAdapter<CustomViewHolder, CursorRow> adapter) {

        mAdapter = adapter;

    }

    public abstract int selectLayout(Context context, CustomLayoutGroupDefinition def, CursorRow row, boolean selected);

    public abstract void actOnSelection(Store store, CursorRow row, int position);

    public abstract void selectRow(Store store, CursorRow row, int position);
    
    public abstract void unselectAllRows(Store store);

}
