/*
 * Records the items picked during one selection job under a fixed id, adding to the same list
 * across calls.
 */
package gr.dorbeno.sfa.screens.list.itemselection;

import gr.dorbeno.sfa.utils.store.StoreItem;

import java.util.ArrayList;
import java.util.List;

public class ItemSelectionJob {

    private final int mID;
    private List<StoreItem> mSelectedItems;

    public ItemSelectionJob(int id) {
        mID = id;
        mSelectedItems = new ArrayList<>();
    }

    public int getID() {
        return mID;
    }

    public void addItemsResult(List<StoreItem> items) {
        // A null batch is ignored; non-null batches are appended, so items from earlier calls are
        // kept.
        if (items != null) {
            mSelectedItems.addAll(items);
        }
    }

    /**
     * Returns the live list, so changes to it affect the job's result.
     */
    public List<StoreItem> getResultItems() {
        return mSelectedItems;
    }
}
