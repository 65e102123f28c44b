/*
 * Creates and binds CustomViewHolder rows for a RecyclerView-backed tree, building each view from
 * the layout definition whose index equals the view type. Layout lookup for a position goes
 * through the parent adapter's getItemViewType, so view type numbers and mLayouts indices must
 * agree. Keyboard targets found by holders are passed on to the listener kept by
 * ViewHolderProvider.
 */
package gr.dorbeno.sfa.ui.tree.customview_impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.keyboard.FastInputDetails;
import gr.dorbeno.sfa.ui.keyboard.KeyboardTarget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomLayoutView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewHolder;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.ui.tree.ViewHolderProvider;
import gr.dorbeno.sfa.utils.caching.Cacher;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

public class CustomViewProvider extends ViewHolderProvider<CustomViewHolder, CursorRow> implements View.OnClickListener, CustomViewHolder.KeyboardTargetFoundListener {

    private final Context mContext;
    private final RecyclerView.Adapter mParentAdapter;
    CustomLayoutGroupDefinition mLayouts;
    /**
     * Passed into every CustomLayoutView at creation, so setCacher affects only views created
     * afterwards; existing views keep the instance they were built with.
     */
    private Cacher mCacher;

    public CustomViewProvider(Context context, RecyclerView.Adapter parentAdapter, CustomLayoutGroupDefinition layouts) {
        mContext = context;
        mLayouts = layouts;
        mParentAdapter = parentAdapter;
        mCacher = new Cacher();
    }

    /**
     * Any failure while building the layout is reported, and an empty holder is returned so the
     * RecyclerView still receives a holder.
     */
    @Override
    public CustomViewHolder createViewHolder(ViewGroup parent, int type) {
        try {
            CustomLayoutDefinition layoutDefinition = mLayouts.getLayoutAt(type);
            CustomLayoutView layoutView = new CustomLayoutView(mContext, layoutDefinition, mLayouts, mCacher);
            layoutView.setOnClickListener(this);
            CustomViewHolder holder = new CustomViewHolder(layoutView);
            holder.setKeyboardTargetFoundListener(this);
            return holder;
        } catch (Exception ex) {
            ErrorReporter.reportError(ex);
        }
        return CustomViewHolder.empty(mContext);
    }

    @Override
    public void bindViewHolder(CustomViewHolder holder, int position, CursorRow data) {
        bindViewHolder(holder, position, data, null);
    }

    /**
     * Stamps the row with its adapter position before updating. Fast-input details apply only when
     * their row equals this position, so every other row binds normally. Null data binds a new,
     * empty CursorRow so the holder still gets updated.
     */
    @Override
    public void bindViewHolder(CustomViewHolder holder, int position, CursorRow data, FastInputDetails fastInputDetails) {
        if (data != null) {
            data.setPosition(position);
            if (fastInputDetails != null && fastInputDetails.row == position) {
                holder.update(data, fastInputDetails);
            } else {
                holder.update(data);
            }
        } else {
            holder.update(new CursorRow());
        }
    }

    /**
     * Resolves position to view type through the parent adapter, then the type to its layout
     * definition.
     */
    @Override
    public CustomLayoutDefinition getLayoutForPosition(int position) {
        return mLayouts.getLayoutAt(mParentAdapter.getItemViewType(position));
    }

    public void setCacher(Cacher cacher) {
        mCacher = cacher;
    }

    /**
     * Forwards the target only when a listener has been set; otherwise the event is dropped.
     */
    @Override
    public void onKeyboardTargetFound(KeyboardTarget target) {
        if (mKeyboardTargetFoundListener != null) {
            mKeyboardTargetFoundListener.onKeyboardTargetFound(target);
        }
    }

    @Override
    public CustomLayoutGroupDefinition getLayouts() {
        return mLayouts;
    }

    @Override
    public void onClick(View v) {

    }
}
