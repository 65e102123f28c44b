/*
 * Presents a FlatTree as RecyclerView rows. View creation and binding go to a ViewHolderProvider,
 * and each row's view type is chosen by reading its data as a CursorRow and asking the layout
 * group. Clicking a header row toggles it and redraws the whole list, since the row count changes.
 * Fast-input helpers move input between the fast-input views of a row's layout and between
 * non-header rows, using currentFastInputDetails as the current place. Keyboard-target events
 * reach this adapter through the provider and are passed on to a listener set from outside.
 */
package gr.dorbeno.sfa.ui.tree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.keyboard.FastInputDetails;
import gr.dorbeno.sfa.ui.keyboard.KeyboardTarget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewHolder;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinition;
import gr.dorbeno.sfa.utils.NumberExtKt;

import java.util.ArrayList;

public class FlatTreeAdapter<VH extends RecyclerView.ViewHolder, D>
        extends RecyclerView.Adapter<VH> implements CustomViewHolder.KeyboardTargetFoundListener {

    protected final Context mContext;
    protected final CustomLayoutGroupDefinition mLayouts;
    protected FlatTree<D> mTree;
    protected RecyclerView mRecyclerView;
    /**
     * Set through setFastInputDetails. Its row is passed to bindViewHolder and drives the next and
     * previous fast-input lookups, which return null while this is null.
     */
    protected FastInputDetails currentFastInputDetails;
    private ViewHolderProvider<VH, D> mViewProvider;
    private CustomViewHolder.KeyboardTargetFoundListener mKeyboardTargetListener;
    private TreeToggleListener mToggleListener;

    public FlatTreeAdapter(Context context, CustomLayoutGroupDefinition layouts) {
        mContext = context;
        mLayouts = layouts;
    }

    public void setSource(FlatTree<D> tree) {
        mTree = tree;
    }

    public ArrayList<D> getSourceData() {
        return mTree.mSourceData;
    }

    /**
     * Registers this adapter as the provider's keyboard-target listener, so onKeyboardTargetFound
     * receives its events; the provider must be non-null.
     */
    public void setViewHolderProvider(ViewHolderProvider<VH, D> viewProvider) {
        mViewProvider = viewProvider;
        mViewProvider.setKeyboardTargetFoundListener(this);
    }

    /**
     * Any failure, such as data that is not a CursorRow, is printed and falls back to view type 0.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            CursorRow row = (CursorRow) getDataAtPosition(position);
            return selectLayout(row);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    protected int selectLayout(CursorRow row) {
        return mLayouts.selectLayout(row);
    }

    /**
     * Maps the row to a layout index with selectLayout, then fetches that layout; any failure
     * returns null.
     */
    public CustomLayoutDefinition getLayoutFromData(CursorRow row) {
        try {
            return mLayouts.getLayoutAt(selectLayout(row));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mViewProvider != null) {
            return mViewProvider.createViewHolder(parent, viewType);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (mViewProvider != null) {
            mViewProvider.bindViewHolder(holder, position, getDataAtPosition(position), currentFastInputDetails);
        }
    }

    @Override
    public int getItemCount() {
        return mTree != null ? mTree.getLinesCount() : 0;
    }

    public D getDataAtPosition(int position) {
        return mTree.getData(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * getChildAdapterPosition gives -1 for a view not bound to this list, and isHeader(-1) is
     * false, so such clicks are not consumed. The toggle listener fires only when toggle reports a
     * change.
     */
    public boolean viewClicked(View v) {
        if (mRecyclerView == null) {
            return false;
        }
        int position = mRecyclerView.getChildAdapterPosition(v);
        if (mTree.isHeader(position)) {
            if (mTree.toggle(position) != 0 && mToggleListener != null) {
                mToggleListener.onTreeToggled();
            }
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    public void removeItem(D data) {
        removeItem(data, true);
    }

    public void removeItem(D data, boolean notify) {
        mTree.removeItem(data);
        if (notify) {
            notifyDataSetChanged();
        }
    }


    public void addItem(D data) {
        addItem(data, true);
    }

    public void addItem(D data, boolean notify) {
        mTree.addItem(data);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * The put-on-top flag stays set on the tree for later addItem calls until it is changed again.
     */
    public void addItem(D data, boolean notify, boolean putOnTop) {
        mTree.setmPutItemOnTop(putOnTop);
        addItem(data, notify);
    }

    public void setFastInputDetails(FastInputDetails details) {
        currentFastInputDetails = details;
    }

    /**
     * With a null currentViewId the first fast-input view is returned; otherwise the one after the
     * match. For views a, b, c: b gives c, while c or an unknown id gives null.
     */
    public CustomViewDefinition getNextFastInputElement(String currentViewId) {
        if (currentFastInputDetails != null) {
            boolean nextFound = (currentViewId == null);
            CustomLayoutDefinition layout = mViewProvider.getLayoutForPosition(currentFastInputDetails.row);
            if (layout == null) {
                return null;
            }
            for (CustomViewDefinition view : layout.getFastInputViews()) {
                if (nextFound) {
                    return view;
                }
                if (view.id.equals(currentViewId))/*we
					 * have
					 * found
					 * the
					 * current
					 * item*/ {
                    nextFound = true;
                }
            }
        }
        return null;
    }

    /**
     * Mirrors getNextFastInputElement but walks backwards. For views a, b, c: b gives a and a
     * gives null. A null id matches nothing, so it also yields null.
     */
    public CustomViewDefinition getPreviousFastInputElement(String currentViewId) {
        if (currentFastInputDetails != null) {
            boolean nextFound = false;
            CustomLayoutDefinition layout = mViewProvider.getLayoutForPosition(currentFastInputDetails.row);
            if (layout == null) {
                return null;
            }
            for (int iView = layout.getFastInputViews().size() - 1; iView >= 0;
                 iView--) {
                CustomViewDefinition view = layout.getFastInputViews()
                        .get(iView);
                if (nextFound) {
                    return view;
                }
                if (view.id.equals(currentViewId))
                /*
				 * we have found the current item
				 */
                {
                    nextFound = true;
                }
            }
        }
        return null;
    }

    public CustomViewDefinition getFirstFastInputElement() {
        CustomLayoutGroupDefinition layoutGroup = mViewProvider.getLayouts();
        for (int iLayout = 0; iLayout < layoutGroup.size(); iLayout++) {
            CustomLayoutDefinition layout = layoutGroup.getLayoutAt(iLayout);
            if (layout != null && layout.getFastInputViews().size() > 0) {
                return layout.getFastInputViews().get(0);
            }
        }
        return null;
    }

    /**
     * Scans layouts from the first, like getFirstFastInputElement, and returns the last fast-input
     * view of the first layout that has any.
     */
    public CustomViewDefinition getLastFastInputElement() {
        CustomLayoutGroupDefinition layoutGroup = mViewProvider.getLayouts();
        for (int iLayout = 0; iLayout < layoutGroup.size(); iLayout++) {
            CustomLayoutDefinition layout = layoutGroup.getLayoutAt(iLayout);
            if (layout != null && layout.getFastInputViews().size() > 0) {
                return layout.getFastInputViews().get(
                        layout.getFastInputViews().size() - 1);
            }
        }
        return null;
    }

    /**
     * Skips header rows after currentRow and returns the first data row, or -1 past the end. For
     * rows 0 header, 1, 2, 3 header, 4: from 2 it returns 4, and from 4 it returns -1.
     */
    public int getNextDataRowIndex(int currentRow) {
        int newRow = currentRow + 1;
        int topRow = getItemCount();
        while (newRow < topRow && mTree.isHeader(newRow)) {
            newRow++;
        }
        if (newRow < topRow) {
            return newRow;
        }
        if (!mTree.isHeader(currentRow) && newRow < topRow) {
            return currentRow;
        } else {
            return -1;
        }
    }

    /**
     * Runs the same scan towards position 0. With the rows above, from 4 it returns 2 and from 1
     * it returns -1.
     */
    public int getPreviousDataRowIndex(int currentRow) {
        int newRow = currentRow - 1;
        while (newRow >= 0 && mTree.isHeader(newRow)) {
            newRow--;
        }
        if (newRow >= 0) {
            return newRow;
        }
        if (!mTree.isHeader(currentRow) && newRow >= 0) {
            return currentRow;
        } else {
            return -1;
        }
    }

    /**
     * Places index at an offset of NumberExtKt.toDP(300, mContext) from the top. Other layout
     * managers are left alone, and any exception, including a missing RecyclerView, is swallowed.
     */
    public void scrollToPosition(int index) {
        try {
            if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                        .scrollToPositionWithOffset(index, NumberExtKt.toDP(300, mContext));
            }
        } catch (Exception ignored) {
        }
    }

    public void setKeyboardTargetChangedListener(CustomViewHolder.KeyboardTargetFoundListener listener) {
        mKeyboardTargetListener = listener;
    }

    /**
     * Events are dropped when no external listener is set.
     */
    @Override
    public void onKeyboardTargetFound(KeyboardTarget target) {
        if (mKeyboardTargetListener != null) {
            mKeyboardTargetListener.onKeyboardTargetFound(target);
        }
    }

    public void setTreeToggleListener(TreeToggleListener listener) {
        mToggleListener = listener;
    }

    public interface TreeToggleListener {
        void onTreeToggled();
    }
}
