/*
 * Callback asking the listener to start dragging a given view holder.
 */
package gr.dorbeno.sfa.ui.lists.customlist.draghelper;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder holder);
}
