package gr.dorbeno.sfa.documents.fastinput;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.keyboard.parsing.FastInputInfo;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinition;
import gr.dorbeno.sfa.ui.tree.customview_impl.DocumentListAdapter;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreItem;

import java.util.Map;

/**
 * Applies initial values to the documents that do not have them yet.
 */
class TargetInitialValueHandler {

    private final Store mStore;
    private final DocumentListAdapter mAdapter;
    private final Context mContext;

    public TargetInitialValueHandler(Context context, DocumentListAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
        mStore = adapter.getStore();
    }

    /**
     * Sets initial values to the given row once, if its layout defines initial value columns.
     *
     * @param data The row to apply the initial values to
     */
    public void changeData(CursorRow data) {
        // The row is added to the store without overwriting it; a null item means nothing is
        // applied.
        final StoreItem storeItem = mStore.addItem(data, false);
        // Initial values are applied only once, so later edits are not overwritten when the row is
        // visited again.
        if (storeItem != null && !storeItem.keyboardInfo.hasAppliedChanges()) {
            final ArrayMap<String, Object> changes = getNeededDataChanges(data);
            // The row is marked as changed only when at least one value was applied, so a row with
            // no initial value columns is checked again on each visit.
            if (changes.size() > 0) {
                for (Map.Entry<String, Object> entry : changes.entrySet()) {
                    // Every fast input column whose initial value column is set gets the value
                    // copied from that column of the same row.
                    mStore.change(storeItem, entry.getKey(), (entry.getValue()), true);
                }
                storeItem.keyboardInfo.setChangesApplied();
            }
        }
    }

    private ArrayMap<String, Object> getNeededDataChanges(CursorRow data) {
        final ArrayMap<String, Object> missingInitialValuesMap = new ArrayMap<>();
        // find the layout of the row
        final CustomLayoutDefinition layout = mAdapter.getLayoutFromData(data);

        // find if there is a column that is needed to fill in the current column
        if (layout != null && layout.getFastInputViews().size() > 0) {
            // collect the initial values of the fast input views
            for (CustomViewDefinition def : layout.getFastInputViews()) {

                // get current item info
                FastInputInfo info = def.fastInputInfo;

                // get how to fill in the current item
                if (info != null) {
                    if (!TextUtils.isEmpty(info.initialValueColumn)) {
                        // The value is copied even when it is null, and it replaces the fast input
                        // column's value.
                        final Object initialValue = data.get(info.initialValueColumn);
                        // If two views share a target column, the later view's value wins, because
                        // the map keys are column names.
                        missingInitialValuesMap.put(info.column, initialValue);
                    }
                }
            }
        }
        return missingInitialValuesMap;
    }

}
