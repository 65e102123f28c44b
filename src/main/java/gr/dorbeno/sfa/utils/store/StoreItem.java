/*
 * Wraps one keyed cursor row together with a quantity. The row given at construction is kept as
 * the initial data, while its copy becomes the current data that Store.change writes into through
 * getItemData.
 */
package gr.dorbeno.sfa.utils.store;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.utils.store.iteminfo.KeyboardTargetInfo;

public class StoreItem {
    protected final String mKey;
    protected final CursorRow mInitialData;
    protected CursorRow mData;
    protected float mQty;
    public KeyboardTargetInfo keyboardInfo;

    /**
     * cr must be non-null, since it is copied right away.
     */
    public StoreItem(String key, CursorRow cr) {
        mKey = key;
        mInitialData = cr;
        mData = cr.copy();
        keyboardInfo = new KeyboardTargetInfo();
    }

    public void setQuantity(float qty) {
        mQty = qty;
    }

    public float getQuantity() {
        return mQty;
    }

    public String getKey() {
        return mKey;
    }

    @Override
    public StoreItem clone() {
        // The clone starts from a copy of the initial row, so edits made to the current data are
        // not carried over; only the key and quantity are, and it gets a new KeyboardTargetInfo.
        StoreItem si = new StoreItem(mKey, mInitialData.copy());
        si.setQuantity(mQty);
        return si;
    }

    protected void setData(CursorRow data) {
        mData = data;
    }

    protected CursorRow getItemData() {
        return mData;
    }

    /**
     * Builds a new StoreItemData around the current row on each call.
     */
    public StoreItemData getData() {
        return new StoreItemData(mData);
    }

    public CursorRow getWritableDataCopy() {
        return this.mData.copy();
    }

}
