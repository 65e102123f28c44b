/*
 * Lets any number of tree rows be selected at once, toggling each tapped row in the Store and
 * redrawing only that row. Layout choice passes the selected flag to the group definition and
 * falls back to the row-only choice when no selected-state selectors are defined.
 */
package gr.dorbeno.sfa.ui.tree.customview_impl.layoutbehaviors;

import android.content.Context;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.Store;

public class MultiSelectLayoutBehavior extends DefaultLayoutBehavior {

    public MultiSelectLayoutBehavior() {

        super();

    }

    @Override
    public int selectLayout(Context context, CustomLayoutGroupDefinition def, CursorRow row, boolean selected) {

        try {

            return def.selectLayout(row, selected);

        } catch (CustomLayoutGroupDefinition.NoSelectedLayoutSelectorsDefinedException e) {

            // The missing-selectors case is reported, then the layout chosen from the row alone is
            // used, so the row still renders.
            ErrorReporter.reportError(e);
            return def.selectLayout(row);

        }
    }

    @Override
    public void actOnSelection(Store store, CursorRow row, int position) {

        // Selection is looked up by the row's value in the Store's key column; e.g. with key
        // column ID, a row whose ID 7 is not yet held gets selected, and a second tap deselects
        // it.
        if (!store.isSelected(row.getString(store.getKey()))) {

            // item is not selected so select it and change layout
            store.selectItem(row);

        } else {

            // item is ALREADY selected so deselect it
            store.deselectItem(row);

        }

        if(mAdapter!=null) {

            mAdapter.notifyItemChanged(position);

        }

    }

    @Override
    public void selectRow(Store store, CursorRow row, int position) {
        
        store.selectItem(row);

        if(mAdapter!=null) {

            // A negative position adds the row to the Store without redrawing anything.
            if(position>=0) mAdapter.notifyItemChanged(position);

        }

    }

    @Override
    public void unselectAllRows(Store store){
        store.clearSelectedItems();
        // All rows are refreshed, and mAdapter is not null-checked here as it is elsewhere.
        mAdapter.notifyDataSetChanged();
    }

}
