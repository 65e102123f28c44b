/*
 * Adapter that shows a tree with custom layouts and ties its rows to a Store that holds selection
 * and item data. Layout choice, click selection and row selection are delegated to a
 * LayoutBehavior. That behavior must be set through setLayoutBehavior before rows are bound or
 * clicked, because selectLayout, getDataAtPosition and viewClicked call it directly. When the
 * Store reports a change, the adapter recomputes header sums from store data, acting as the tree's
 * LatestDataStore, and refreshes the header lines. Commands from row views go through a
 * TreeCustomViewCommandListener, which adds, removes or refreshes items here.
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
import gr.dorbeno.sfa.ui.tree.customview_impl.layoutbehaviors.MultiSelectLayoutBehavior;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.ChangeType;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.datachanges.StoreDataChangeListener;

import java.util.ArrayList;

public class DocumentListAdapter extends FlatTreeAdapter<CustomViewHolder, CursorRow>
        implements StoreDataChangeListener, View.OnClickListener, CursorTree.LatestDataStore {

    /**
     * Column written into every row getDataAtPosition returns; it is true only while the behavior
     * is a MultiSelectLayoutBehavior.
     */
    public static final String MULTI_SELECT_TAG = "_multi_select_";
    private LayoutBehavior mLayoutBehavior;
    private Store mStore;
    private TreeCustomViewCommandListener mCustomViewCommandListener;
    private ArrayList<TreeItemSelectionListener> mListeners = new ArrayList<>();
    private boolean isReadOnly;

    /**
     * Registering with the store is what makes onDataChanged recompute header sums.
     */
    public DocumentListAdapter(Context context, Store store, CustomLayoutGroupDefinition layouts) {
        super(context, layouts);
        mStore = store;
        mStore.addDataChangedListener(this);
        mCustomViewCommandListener = new TreeCustomViewCommandListener(context, mStore, this);
    }

    /**
     * Wires each new row view to this adapter's clicks and to the one shared command listener.
     */
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomViewHolder holder = super.onCreateViewHolder(parent, viewType);
        CustomLayoutView view = holder.getView();
        view.setOnClickListener(this);
        view.setCommandListener(mCustomViewCommandListener);
        return holder;
    }


    /**
     * The behavior receives this adapter through useAdapter so it can act on it later.
     */
    public void setLayoutBehavior(LayoutBehavior layoutBehavior) {
        mLayoutBehavior = layoutBehavior;
        layoutBehavior.useAdapter(this);
    }

    /**
     * In read-only mode, rows use the "readonly" layout, except rows the behavior resolves to a
     * layout named "header", which keep theirs. For example, with readonly at index 3, a header
     * row gets its own index and any other row gets 3. A missing readonly layout is reported, and
     * selection then falls through to the normal path. On that path a row counts as selected only
     * if its store key is non-empty and the Store marks it selected.
     */
    @Override
    protected int selectLayout(CursorRow data) {
        if (mStore != null) {
            if (isReadOnly) {
                int layoutIndex = mLayouts.getLayoutIndex("readonly");
                if (layoutIndex != -1) {
                    int selectedLayout = mLayoutBehavior.selectLayout(mContext, mLayouts, data, false);
                    if (mLayouts.getLayoutAt(selectedLayout).getName().equals("header")) {
                        return selectedLayout;
                    }
                    return layoutIndex;
                } else {
                    ErrorReporter.reportError("No 'readonly' layout found");
                }
            }
            String itemKey = data.getString(mStore.getKey());
            boolean selected = !TextUtils.isEmpty(itemKey) && mStore.isSelected(itemKey);

            return mLayoutBehavior.selectLayout(mContext, mLayouts, data, selected);
        }
        return super.selectLayout(data);
    }

    @Override
    public void onClick(View v) {
        if (v instanceof CustomLayoutView) {
            viewClicked((CustomLayoutView) v);
        }
    }

    /**
     * The base adapter gets the first chance and stops processing if it returns true. Otherwise
     * the behavior updates the selection, and each listener is then told the outcome. It gets
     * onNoSelection when the store's selection is empty, and onItemSelected when the clicked key
     * is now selected. A deselect that leaves other rows selected notifies nobody. Any exception
     * is reported instead of propagating.
     */
    private void viewClicked(CustomLayoutView v) {
        if (super.viewClicked(v)) {
            return;
        }
        try {
            int pos = mRecyclerView.getChildAdapterPosition(v);
            CursorRow clickedData = getDataAtPosition(pos);
            String keyColumn = mStore.getKey();
            if (mStore != null && !TextUtils.isEmpty(keyColumn) && clickedData.contains(keyColumn)) {
                String itemKey = clickedData.getString(keyColumn);

                mLayoutBehavior.actOnSelection(mStore, clickedData, pos);

                for (TreeItemSelectionListener listener : mListeners) {
                    if (mStore.getSelectedItemsSize() == 0) {
                        listener.onNoSelection();
                    } else if (mStore.isSelected(itemKey)) {
                        listener.onItemSelected(clickedData, mStore.getKey(), itemKey);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorReporter.reportError(ex);
        }
    }


    public void selectRow(CursorRow data, int position) {
        mLayoutBehavior.selectRow(mStore, data, position);
    }

    public void unselectAllRows() {
        mLayoutBehavior.unselectAllRows(mStore);
    }

    public void addOnItemSelectionListener(TreeItemSelectionListener listener) {
        mListeners.add(listener);
    }

    public Store getStore() {
        return mStore;
    }

    /**
     * Prefers the store's writable copy when the store holds the row, so store-held values are
     * shown over the tree's data. It then tags the returned row with MULTI_SELECT_TAG.
     */
    @Override
    public CursorRow getDataAtPosition(int position) {
        CursorRow treeData;
        if (mStore != null) {
            treeData = mTree.getData(position);
            if (treeData != null && mStore.containsItem(treeData)) {
                treeData = mStore.getItemFromData(treeData).getData().getWritableDataCopy();
            }
        } else {
            treeData = super.getDataAtPosition(position);
        }

        if (treeData != null) {
            treeData.put(MULTI_SELECT_TAG, mLayoutBehavior instanceof MultiSelectLayoutBehavior);
        }
        return treeData;
    }

    @Override
    public void onDataChanged(ChangeType changeType, StoreItemData data) {
        refreshHeadersData();
    }

    @Override
    public void onDataCleared() {

    }

    /**
     * Only runs for a CursorTree in a LinearLayoutManager. Sums are recalculated with this adapter
     * as the data source so they reflect store data, then every header line is redrawn.
     */
    private void refreshHeadersData() {
        if (mTree instanceof CursorTree && mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((CursorTree) mTree).calculateAllHeadersData(this);

            for (int i = 0; i < mTree.getLinesCount(); i++) {
                if (mTree.isHeader(i)) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Linear scan over all lines comparing the store's key column; returns -1 when nothing
     * matches. Rows with an empty key never match.
     */
    public int getIndexOfData_expensive(CursorRow data) {
        String keyColumn = mStore.getKey();
        String itemKey = data.getString(keyColumn);
        int size = getItemCount();

        for (int i = 0; i < size; i++) {
            CursorRow item = mTree.getData(i);
            String key = item.getString(keyColumn);
            if (!TextUtils.isEmpty(key) && key.equals(itemKey)) {
                return i;
            }
        }
        return -1;
    }

    public void setReadOnly(boolean isReadonly) {
        this.isReadOnly = isReadonly;
    }

    /**
     * Only the command listener receives the new context.
     */
    public void setContext(Context context) {
        mCustomViewCommandListener.setContext(context);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Returns the store's copy when the store contains the node's row, and the node's own data
     * otherwise.
     */
    @Override
    public CursorRow getLatestDataForNode(FlatTreeNode<CursorRow> node) {
        CursorRow data = node.getNodeData();
        return mStore.containsItem(data) ? mStore.getItemFromData(data).getData().getWritableDataCopy() : data;
    }
}
