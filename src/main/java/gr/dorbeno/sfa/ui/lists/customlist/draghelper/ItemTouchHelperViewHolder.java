/*
 * Callbacks a view holder gets when selected and when cleared.
 */
package gr.dorbeno.sfa.ui.lists.customlist.draghelper;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
