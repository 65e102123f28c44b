/*
 * Lets several cursor rows be toggled in and out of a shared Store, matching rows by the value in
 * the column the store names as its key. getItemViewType picks each row's layout from its selected
 * state. Toggling a row in selectItem and then calling notifyItemChanged therefore rebinds it with
 * the matching layout. A click finds the view's adapter position, toggles that row, then notifies
 * the selection listeners.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.draghelper.OnStartDragListener;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.Store;

public class MultiSelectAdapter extends CustomViewAdapter {

    public MultiSelectAdapter(Context context, Cursor cursor, CustomLayoutGroupDefinition layouts, Store store,
            OnStartDragListener dragStartListener, boolean enableDrag, String quantityColumn) {
        super(context, cursor, layouts, store, dragStartListener, enableDrag, quantityColumn);
    }

    @Override
    public int getItemViewType(int position) {
        CursorRow data = getDataAtPosition(position);

        boolean selected = isSelected(data);
        try {
            // If the selection-aware layout choice throws, the error is reported and the layout is
            // picked from the row alone, so the list still renders.
            return mLayouts.selectLayout(data, selected);
        } catch (Exception e) {
            ErrorReporter.reportError(e);
            return mLayouts.selectLayout(data);
        }
    }

    protected boolean isSelected(CursorRow data) {
        // With no store or a blank key, no row counts as selected.
        if (mStore != null && !StringExtKt.isNullOrBlank(mStore.getKey())) {
            String value = data.getString(mStore.getKey());
            return mStore.isSelected(value);
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        try {
            int position = mRecyclerView.getChildAdapterPosition(view);
            selectItem(position, true);
            notifySelectionListeners(view);
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }
    }

    @Override
    public void selectItem(int position, boolean notifyDataSetChanged) {
        CursorRow data = getDataAtPosition(position);
        // Rows flagged not_selectable can be neither selected nor deselected.
        if (StringExtKt.getBool(data.getString("not_selectable"))) {
            return;
        }

        // Also stop when the cursor has no key column, which getColumnIndex reports as -1.
        if (mStore == null || StringExtKt.isNullOrBlank(mStore.getKey())
                || mCursor.getColumnIndex(mStore.getKey()) == -1) {
            return;
        }

        if (!isSelected(data)) {
            mStore.selectItem(data);
            try {
                if (data.contains(qtyColumn)) {
                    float quantity = data.getFloat(qtyColumn);
                    // A zero quantity becomes 1 on selection, both as the stored quantity and as a
                    // change record. A nonzero quantity is copied only when the store has no entry
                    // for the row yet. Errors here are swallowed, and the row stays selected.
                    if (quantity == 0) {
                        mStore.setQuantity(data, 1);
                        mStore.change(data, qtyColumn, 1);
                    } else if (!mStore.containsItem(data)) {
                        mStore.setQuantity(data, quantity);
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            // Selecting a row that is already selected deselects it, so repeated clicks toggle.
            mStore.deselectItem(data);
        }

        if (notifyDataSetChanged) {
            notifyItemChanged(position);
        }
    }
}
