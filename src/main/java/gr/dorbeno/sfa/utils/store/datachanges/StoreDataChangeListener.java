/*
 * Callback that is told of each store data change, with its type and item, and of each clear.
 */
package gr.dorbeno.sfa.utils.store.datachanges;

import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.utils.store.ChangeType;

public interface StoreDataChangeListener {
    void onDataChanged(ChangeType changeType, StoreItemData from);

    void onDataCleared();
}
