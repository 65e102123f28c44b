/*
 * Supplies FlatTreeAdapter with view holders, binding and layout definitions. The adapter calls
 * createViewHolder and the four-argument bindViewHolder for rows, and getLayoutForPosition and
 * getLayouts for fast-input navigation.
 */
package gr.dorbeno.sfa.ui.tree;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.ui.keyboard.FastInputDetails;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewHolder;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;

public abstract class ViewHolderProvider<VH extends RecyclerView.ViewHolder, D> {

    /**
     * Set by FlatTreeAdapter.setViewHolderProvider to the adapter itself, which forwards
     * keyboard-target events.
     */
    protected CustomViewHolder.KeyboardTargetFoundListener mKeyboardTargetFoundListener;

    public abstract VH createViewHolder(ViewGroup parent, int viewType);

    public abstract void bindViewHolder(VH holder, int position, D data,
                                        FastInputDetails details);

    public abstract void bindViewHolder(VH holder, int position, D data);

    public abstract CustomLayoutDefinition getLayoutForPosition(int position);

    public abstract CustomLayoutGroupDefinition getLayouts();

    public void setKeyboardTargetFoundListener(CustomViewHolder.KeyboardTargetFoundListener listener) {
        mKeyboardTargetFoundListener = listener;
    }

}
