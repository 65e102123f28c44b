/*
 * Keeps a keyed collection of StoreItems built from cursor rows; the key is the value of the
 * column named at construction. Stored items live both in a list that keeps insertion order and in
 * a Hashtable for lookup by key. A separate list holds selected items. Changes are reported to
 * registered listeners unless events are disabled, and every notify call marks the store as
 * changed until setSaved. The lock methods expose a ReentrantLock that the store never takes
 * itself, so callers coordinate through it.
 */
package gr.dorbeno.sfa.utils.store;

import android.text.TextUtils;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreData;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.datachanges.StoreDataChangeListener;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Store {

    public static final String ITEM_CALCULATED = "ItemAlreadyCalculated";
    public static final String SEARCHED_BARCODE = "SearchedBarcode";

    /**
     * Name of the column whose value identifies an item; each lookup reads this column from the
     * incoming data.
     */
    protected String mKey;
    /**
     * mItems and mItemsHashtable are updated together on every add, delete and clear, so lookups
     * by key and iteration see the same items.
     */
    protected final ArrayList<StoreItem> mItems = new ArrayList<>();
    protected final Hashtable<String, StoreItem> mItemsHashtable = new Hashtable<>();
    /**
     * Selected items are their own StoreItem objects, separate from those in mItems even for the
     * same key; getMixedItems swaps in the stored ones.
     */
    private final ArrayList<StoreItem> mSelectedItems = new ArrayList<>();
    private final ArrayList<StoreDataChangeListener> mListeners = new ArrayList<>();
    private boolean mTriggerChangesEnabled = true;
    /**
     * Set by every notifyListeners call, even while events are disabled, and cleared only by
     * setSaved.
     */
    private boolean changed = false;

    private final ReentrantLock mutex = new ReentrantLock();

    public Store(String key) {
        mKey = key;
    }

    /**
     * Every path that creates an item goes through this hook, so an override decides the concrete
     * StoreItem type.
     */
    protected StoreItem createStoreItem(String key, CursorRow cr) {
        return new StoreItem(key, cr);
    }

    /**
     * Replaces the whole selection with the given items.
     */
    public void addAllSelectedItems(ArrayList<StoreItem> selectedItems) {
        clearSelectedItems();
        mSelectedItems.addAll(selectedItems);
    }

    public StoreItem addItem(StoreData data) {
        return addItem(data, true);
    }

    /**
     * Returns the existing item when the key is already stored, so duplicates are not added. In
     * that case the stored row is not updated from the new data. The notification carries the
     * incoming data's StoreItemData. A null key is reported and yields null.
     */
    public StoreItem addItem(StoreData data, boolean notify) {
        String key = data.getColumnValue(mKey);

        if (key == null) {
            ErrorReporter.reportError(new Exception("Value for key '" + mKey + "' is null"));
            return null;
        }

        StoreItem si = getItem(key);

        if (si == null) {
            si = createStoreItem(key, data.getSourceRow());
            mItems.add(si);
            mItemsHashtable.put(key, si);
        }

        if (notify) {
            notifyListeners(ChangeType.CHANGE, data.getStoreItemData());
        }

        return si;
    }

    /**
     * No duplicate check or notification happens here, so callers must pass rows whose keys are
     * not stored yet. On a null key the loop stops at that row: earlier rows stay added and later
     * ones are skipped.
     */
    public void addItemsFromCursor(ArrayList<CursorRow> crList) {
        String key;
        StoreItem si;
        for (CursorRow cr : crList) {
            key = cr.getColumnValue(mKey);
            if (key == null) {
                ErrorReporter.reportError(new Exception("Value for key '" + mKey + "' is null"));
                return;
            }
            si = createStoreItem(key, cr.getSourceRow());
            mItems.add(si);
            mItemsHashtable.put(key, si);
        }
    }

    public void setQuantity(StoreData data, float qty) {
        setQuantity(data, qty, true);
    }

    /**
     * Creates the item when the key is new. A quantity of 0 still stores the item, but
     * getStoredItems() then leaves it out.
     */
    public void setQuantity(StoreData data, float qty, boolean notify) {
        StoreItem si;
        String key = data.getColumnValue(mKey);

        if (key == null) {
            ErrorReporter.reportError(new Exception("Value for key '" + mKey + "' is null"));
            return;
        }

        si = getItem(key);
        if (si != null) {
            si.setQuantity(qty);
        } else {
            si = createStoreItem(key, data.getSourceRow());
            si.setQuantity(qty);
            mItems.add(si);
            mItemsHashtable.put(key, si);
        }

        if (notify) {
            notifyListeners(ChangeType.CHANGE, data.getStoreItemData());
        }
    }

    /**
     * Returns 0 when no item is stored for the row's key.
     */
    public float getQuantity(CursorRow cr) {
        StoreItem si = getItem(cr.getString(mKey));
        return si != null ? si.getQuantity() : 0;
    }

    /**
     * Adds a selected item only when none with this key is selected already.
     */
    public void selectItem(StoreData data) {
        String key = data.getColumnValue(mKey);
        StoreItem si = getSelectedItem(key);

        if (si == null) {
            si = createStoreItem(key, data.getSourceRow());
            mSelectedItems.add(si);
        }
    }

    public void deselectItem(StoreData data) {
        StoreItem si = getSelectedItem(data.getColumnValue(mKey));
        if (si != null) {
            mSelectedItems.remove(si);
        }
    }

    public void clearSelectedItems() {
        mSelectedItems.clear();
    }

    /**
     * Listeners get CLEAR even when the store was already empty.
     */
    public void clear() {
        clearSelectedItems();
        mItems.clear();
        mItemsHashtable.clear();
        notifyListeners(ChangeType.CLEAR, null);
    }

    public int getSelectedItemsSize() {
        return mSelectedItems.size();
    }

    public boolean isSelected(String key) {
        for (StoreItem si : mSelectedItems) {
            if (si.getKey().equals(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Deselects even when the item is not stored, but listeners are notified only when a stored
     * item was actually removed.
     */
    public void deleteItem(StoreData data) {
        String key = data.getColumnValue(mKey);

        // deselect item if deleted
        deselectItem(data);

        StoreItem si = getItem(key);
        if (si != null) {
            mItems.remove(si);
            mItemsHashtable.remove(key);

            notifyListeners(ChangeType.DELETE, data.getStoreItemData());
        }
    }

    public StoreItem getItem(String key) {
        return mItemsHashtable.get(key);
    }

    /**
     * Scans the current data of each stored item for a matching ItemId column rather than the key
     * column; the first match wins. itemId must be non-null, since equals is called on it.
     */
    public StoreItem getItemFromItemId(String itemId) {
        for (StoreItem si : mItems) {
            if (itemId.equals(si.getData().mData.get("ItemId")))
                return si;
        }
        return null;
    }

    /**
     * A null or empty key returns null without a table lookup.
     */
    public StoreItem getItemFromData(StoreData data) {
        String key = data.getColumnValue(mKey);
        return !TextUtils.isEmpty(key) ? getItem(key) : null;
    }

    private StoreItem getSelectedItem(String key) {
        for (StoreItem si : mSelectedItems) {
            if (si.getKey().equals(key)) {
                return si;
            }
        }

        return null;
    }

    public String getKey() {
        return mKey;
    }

    public void change(StoreData data, String columnName, Object columnValue) {
        change(data, columnName, columnValue, true);
    }

    /**
     * Creates the item if it is missing, without notifying; the only notification is the one from
     * the StoreItem overload.
     */
    public void change(StoreData data, String columnName, Object columnValue, boolean notify) {
        StoreItem si = addItem(data, false); // items must exists
        change(si, columnName, columnValue, notify);
    }

    public void change(StoreItem si, String columnName, Object columnValue) {
        change(si, columnName, columnValue, true);
    }

    /**
     * onBeforeDataChanges runs before the value is written, so an override still sees the old
     * value in the row.
     */
    public void change(StoreItem si, String columnName, Object columnValue, boolean notify) {
        onBeforeDataChanges(si.getItemData(), columnName, columnValue);

        si.getItemData().put(columnName, columnValue);

        if (notify) {
            notifyListeners(ChangeType.CHANGE, si.getData());
        }
    }

    public void change(String key, String columnName, Object columnValue) {
        change(key, columnName, columnValue, true);
    }

    /**
     * Unknown keys are ignored here, unlike the StoreData overload, which creates the item.
     */
    public void change(String key, String columnName, Object columnValue, boolean notify) {
        StoreItem si = getItem(key);

        // items must exists
        if (si == null) {
            return;
        }

        change(si, columnName, columnValue, notify);
    }

    public ArrayList<StoreItem> getStoredItems() {
        return getStoredItems(false);
    }

    /**
     * Items with quantity 0 are left out unless includeNonStored is true. The loop runs over a
     * copy of mItems.
     */
    public ArrayList<StoreItem> getStoredItems(boolean includeNonStored) {
        ArrayList<StoreItem> items = new ArrayList<>();

        try {
            for (StoreItem si : new ArrayList<>(mItems)) {
                if (includeNonStored || si.getQuantity() != 0) {
                    items.add(si);
                }
            }
        } catch (ConcurrentModificationException e) {
            ErrorReporter.reportError("Another process is in progress, please try again");
        }
        return items;
    }


    /**
     * Returns a new list; the StoreItem objects inside are the same ones the store holds.
     */
    public ArrayList<StoreItem> getSelectedItems() {
        return new ArrayList<>(mSelectedItems);
    }


    /**
     * Returns one entry per selected key; when the same key is also stored, the stored item
     * replaces the selected one. E.g. selected A and B with A stored gives the stored A and the
     * selected B. The order follows HashMap, not selection order.
     */
    public ArrayList<StoreItem> getMixedItems() {
        Map<String, StoreItem> itemMap = new HashMap<>();
        for (StoreItem item : mItems) itemMap.put(item.mKey, item);

        Map<String, StoreItem> selectedMap = new HashMap<>();
        for (StoreItem item : mSelectedItems) selectedMap.put(item.mKey, item);

        Set<String> selectedKeys = selectedMap.keySet();

        // Putting values for existing keys while iterating keySet is allowed, because it does not
        // change the map's structure.
        for (String current : selectedKeys) {
            StoreItem value = itemMap.get(current);
            if (value != null) {
                selectedMap.put(current, value);
            }
        }
        return new ArrayList<>(selectedMap.values());
    }

    /**
     * addItem itself skips keys already in the table and notifies listeners when it runs.
     */
    public void addItemToStoredItemsIfNotExist(StoreItem item) {
        if (!mItems.contains(item)) {
            this.addItem(item.getData());
        }
    }

    /**
     * Registering the same listener twice has no effect.
     */
    public void addDataChangedListener(StoreDataChangeListener listener) {
        if (mListeners.contains(listener) == false) {
            mListeners.add(listener);
        }
    }

    public void removeDataChangedListener(StoreDataChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * changed is set before the enabled check, so suppressed events still mark the store as
     * changed.
     */
    public void notifyListeners(final ChangeType change, final StoreItemData value) {
        this.changed = true;

        if (!mTriggerChangesEnabled) {
            return;
        }

        if (!mListeners.isEmpty()) {
            // The listener list is iterated directly, so callbacks must not add or remove
            // listeners.
            for (StoreDataChangeListener listener : mListeners) {
                if (change == ChangeType.CLEAR) {
                    listener.onDataCleared();
                } else {
                    listener.onDataChanged(change, value);
                }
            }
        }
    }

    /**
     * Default does nothing; subclasses can react here before a column value is written.
     */
    protected void onBeforeDataChanges(CursorRow row, String columnName, Object columnValue) {
    }

    /**
     * Default returns baseValue unchanged.
     */
    public float calculateBasicRatio(CursorRow itemCr, String columnName, float baseValue) {
        return baseValue;
    }

    public boolean containsItem(final StoreData data) {
        return getItemFromData(data) != null;
    }

    /**
     * Events missed while disabled are not replayed by enableChangeEvents.
     */
    public void disableChangeEvents() {
        mTriggerChangesEnabled = false;
    }

    public void enableChangeEvents() {
        mTriggerChangesEnabled = true;
    }

    /**
     * True while any thread holds the lock, the calling thread included.
     */
    public boolean isWorking() {
        return this.mutex.isLocked();
    }

    /**
     * The lock is reentrant, so a thread that locks n times must call unlock n times before others
     * can proceed.
     */
    public void lock() {
        this.mutex.lock();
    }

    public void unlock() {
        this.mutex.unlock();
    }

    public boolean isChanged() {
        return changed;
    }

    public void setSaved() {
        this.changed = false;
    }

    public int getItemsSize() {
        return this.mItems.size();
    }
}
