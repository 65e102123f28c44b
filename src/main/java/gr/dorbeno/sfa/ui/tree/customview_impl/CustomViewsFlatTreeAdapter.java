/*
 * Adapts a flat tree of cursor rows to a RecyclerView of custom layout views, tying each row's
 * layout and click handling to a Store that tracks selected items. Both layout choice and
 * selection changes are delegated to a LayoutBehavior, which must be set through setLayoutBehavior
 * before rows are bound or clicked. A click goes to the base adapter first, then to the behavior,
 * then to the registered selection listeners. Row data is read through the store, so a store's
 * writable copy replaces the tree's row, and store changes cause header rows to be recalculated
 * and redrawn.
 */
package gr.dorbeno.sfa.ui.tree.customview_impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomLayoutView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewHolder;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.ui.tree.FlatTreeAdapter;
import gr.dorbeno.sfa.ui.tree.FlatTreeNode;
import gr.dorbeno.sfa.ui.tree.customview_impl.layoutbehaviors.LayoutBehavior;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.datachanges.StoreDataChangeListener;

import java.util.ArrayList;

public class CustomViewsFlatTreeAdapter
        extends FlatTreeAdapter<CustomViewHolder, CursorRow>
        implements StoreDataChangeListener, View.OnClickListener,
                   CursorTree.LatestDataStore {

    private Store mStore;

    private TreeCustomViewCommandListener mCustomViewCommandListener;

    private LayoutBehavior mLayoutBehavior;
    private ArrayList<TreeItemSelectionListener> mListeners = new ArrayList<>();
    private boolean isReadOnly;

    public CustomViewsFlatTreeAdapter(Context context, Store store,
                                      CustomLayoutGroupDefinition defs) {
        super(context, defs);
        mStore = store;
        // Registers for store changes so that onDataChanged can regenerate the header rows.
        mStore.addDataChangedListener(this);

        mCustomViewCommandListener = new
                TreeCustomViewCommandListener(context, mStore, this);

    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        CustomViewHolder holder = super.onCreateViewHolder(parent, viewType);
        CustomLayoutView layoutView = holder.getView();
        layoutView.setOnClickListener(this);
        layoutView.setCommandListener(mCustomViewCommandListener);
        return holder;
    }

    public void setLayoutBehavior(LayoutBehavior layoutBehavior) {
        mLayoutBehavior = layoutBehavior;
        mLayoutBehavior.useAdapter(this);
    }

    /**
     * In read-only mode every row uses the "readonly" layout unless the behavior maps it to
     * "header"; without a "readonly" layout an error is reported and the normal selection-based
     * choice is used instead.
     */
    @Override
    protected int selectLayout(CursorRow data) {

        if (mStore != null) {

            if (isReadOnly) {
                int layoutIndex = mLayouts.getLayoutIndex("readonly");
                if (layoutIndex != -1) {
                    // If we are on readonly mode, the readonly needs to be
                    // used for all items but a header.

                    int layoutId = mLayoutBehavior.selectLayout(mContext,
                            mLayouts,
                            data, false);

                    if (mLayouts.getLayoutAt(layoutId).getName().equals("header")) {
                        return layoutId;
                    }
                    return layoutIndex;

                } else {
                    ErrorReporter.reportError("No 'readonly' layout found");
                    // Move on to selection mode.
                }
            }

            // Is the data at the specific position selected?
            boolean selected = false;
            // A row counts as selected only when its key column holds a non-empty value that the
            // store marks as selected, so rows with an empty key always get the unselected layout.
            String dataKey = data.getString(mStore.getKey());
            if (!TextUtils.isEmpty(dataKey)) {
                selected = mStore.isSelected(dataKey);
            }

            return mLayoutBehavior
                    .selectLayout(mContext, mLayouts, data, selected);
        }

        // Without a store there is no selection state, so the base adapter picks the layout.
        return super.selectLayout(data);
    }

    @Override
    public void onClick(View view) {
        if (view instanceof CustomLayoutView) {
            viewClicked((CustomLayoutView) view);
        }
    }

    private void viewClicked(CustomLayoutView view) {
        // The base adapter gets the first chance at the click, and a true result means it consumed
        // the click and no selection happens.
        if (super.viewClicked(view)) {
            return;
        }

        try {
            int position = mRecyclerView.getChildAdapterPosition(view);
            // Reading the row through getDataAtPosition means the store's copy is used when the
            // store already holds this row.
            CursorRow data = getDataAtPosition(position);

            String key = mStore.getKey();
            // Rows without the store's key column cannot be selected, so the click is ignored.
            if (mStore == null || TextUtils.isEmpty(key) ||
                    !data.contains(key)) {
                return;
            }

            String value = data.getString(key);

            mLayoutBehavior.actOnSelection(mStore, data, position);

            // After the behavior acts, each listener hears onNoSelection if the store is now
            // empty, or onItemSelected if the clicked value is selected; a deselection that leaves
            // other items selected notifies no one.
            for (TreeItemSelectionListener listener : mListeners) {

                if (mStore.getSelectedItemsSize() == 0) {
                    listener.onNoSelection();
                } else if (mStore.isSelected(value)) {
                    listener.onItemSelected(data, mStore.getKey(), value);
                }
            }
        } catch (Exception e) {
            // Any exception is reported instead of being thrown out of the click handler.
            ErrorReporter.reportError(e);
        }
    }


    /**
     * Changes the selection through the behavior without notifying the selection listeners, unlike
     * a click.
     */
    public void selectRow(CursorRow data, int position) {
        mLayoutBehavior.selectRow(mStore, data, position);
    }


    public void addOnItemSelectionListener(TreeItemSelectionListener listener) {
        mListeners.add(listener);
    }

    public Store getStore() {
        return mStore;
    }

    /**
     * Returns the store's writable copy when the store contains the tree row, otherwise the tree
     * row itself, and null when the tree has no data at that position.
     */
    @Override
    public CursorRow getDataAtPosition(int position) {
        if (mStore != null) {
            CursorRow data = mTree.getData(position);

            if (data != null) {
                if (mStore.containsItem(data)) {
                    return mStore.getItemFromData(data).getData()
                            .getWritableDataCopy();
                } else {
                    return data;
                }
            }
            return null;
        } else {
            // Fall back on the base implementation if needed
            return super.getDataAtPosition(position);
        }
    }


    // ////////////////////////////////////////////////////////////////
    // Implementation of the StoreDataChangeListener interface

    @Override
    public void onDataChanged(ChangeType type, StoreItemData changedItemData) {
        // regenerate headers
        refreshHeadersData();
    }

    /**
     * Clearing the store does not trigger a header refresh.
     */
    @Override
    public void onDataCleared() {
    }

    /**
     * Headers are recalculated only for a CursorTree shown by a linear layout manager; passing
     * this adapter lets the calculation read store-edited data through getLatestDataForNode.
     */
    private void refreshHeadersData() {
        if (mTree instanceof CursorTree &&
                mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((CursorTree) mTree).calculateAllHeadersData(this);

            for (int i = 0; i < mTree.getLinesCount(); i++) {
                if (mTree.isHeader(i)) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Scans every row in order and compares key values, returning the first match or -1; for
     * example, a row whose key "7" first appears at row 3 gives 3.
     */
    public int getIndexOfData_expensive(CursorRow data) {
        String primaryKey = mStore.getKey();
        String dataKey = data.getString(primaryKey);

        int count = getItemCount();
        for (int i = 0; i < count; i++) {

            CursorRow rowDataAtPosition = mTree.getData(i);
            String rowDataKey = rowDataAtPosition.getString(primaryKey);

            // Rows with an empty key are skipped, so they never match.
            if (!TextUtils.isEmpty(rowDataKey) && rowDataKey.equals(dataKey)) {
                return i;
            }
        }
        return -1;

    }

    /**
     * Read only in selectLayout, so rows already shown keep their layout until they are rebound,
     * for example through refresh.
     */
    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public void setContext(Context context) {
        mCustomViewCommandListener.setContext(context);
    }

    public void refresh() {
        notifyDataSetChanged();
    }


    @Override
    public CursorRow getLatestDataForNode(FlatTreeNode<CursorRow> node) {
        CursorRow nodeData = node.getNodeData();
        return mStore.containsItem(nodeData)
                ? mStore.getItemFromData(nodeData).getData().getWritableDataCopy()
                : nodeData;
    }
}
