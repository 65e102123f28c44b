/*
 * Callbacks for an adapter to move an item or dismiss one.
 */
package gr.dorbeno.sfa.ui.lists.customlist.draghelper;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
