/*
 * Keeps at most one tree row selected: selecting a row clears the Store first. mSelectedPosition
 * remembers the adapter position of the last selected row, so that row can be redrawn as
 * unselected. Layout choice works as in multi-select, except that the group definition is given
 * the Context first.
 */
package gr.dorbeno.sfa.ui.tree.customview_impl.layoutbehaviors;

import android.content.Context;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.Store;

public class SingleSelectLayoutBehavior extends DefaultLayoutBehavior {

    /**
     * Adapter position of the last selected row, or -1 when there is none; it is not reset when
     * that row is deselected by a second tap.
     */
    int mSelectedPosition = -1;

    public SingleSelectLayoutBehavior() {

        super();

    }

    @Override
    public int selectLayout(Context context, CustomLayoutGroupDefinition def, CursorRow row, boolean selected) {

        try {

            def.setContext(context);
            return def.selectLayout(row, selected);

        } catch (CustomLayoutGroupDefinition.NoSelectedLayoutSelectorsDefinedException e) {

            ErrorReporter.reportError(e);
            return def.selectLayout(row);

        }
    }

    @Override
    public void actOnSelection(Store store, CursorRow row, int position) {

        if (!store.isSelected(row.getString(store.getKey()))) {

            // item is not selected so select it and change layout
            store.clearSelectedItems();

            store.selectItem(row);

            // Redraws the previously selected row first; e.g. moving from position 2 to 5 notifies
            // 2 here and 5 at the end of the method.
            if (mAdapter != null && mSelectedPosition > -1) mAdapter.notifyItemChanged(mSelectedPosition);

            mSelectedPosition = position;

        } else {

            // item is ALREADY selected so deselect it
            store.deselectItem(row);

        }

        if(mAdapter!=null) mAdapter.notifyItemChanged(position);
    }

    @Override
    public void selectRow(Store store, CursorRow row, int position) {

        // Clearing first leaves only this row in the Store, even if it was already selected.
        store.clearSelectedItems();
        store.selectItem(row);

        if(mAdapter!=null && mSelectedPosition>-1) mAdapter.notifyItemChanged(mSelectedPosition);

        mSelectedPosition = position;

        if(mAdapter!=null) mAdapter.notifyItemChanged(position);

    }

    @Override
    public void unselectAllRows(Store store){
        store.clearSelectedItems();
        // The store may hold rows selected under another behavior (multi-select), so all rows are
        // redrawn; the remembered position resets to -1.
        mAdapter.notifyDataSetChanged();
        mSelectedPosition = -1;
    }

}
