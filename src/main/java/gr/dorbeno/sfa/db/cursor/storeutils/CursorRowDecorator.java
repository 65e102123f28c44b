/*
 * Wraps a CursorRow and exposes its read accessors through the StoreData interface, passing each
 * call to the wrapped row. The row is shared rather than copied, so changes to it show through the
 * decorator. copy and getWritableDataCopy give a separate row to edit.
 */
package gr.dorbeno.sfa.db.cursor.storeutils;

import gr.dorbeno.sfa.db.cursor.CursorRow;

import java.math.BigDecimal;

public class CursorRowDecorator implements StoreData {
    public final CursorRow mData;

    /**
     * Package-private, so code outside this package builds instances through subclasses such as
     * StoreItemData.
     */
    CursorRowDecorator(CursorRow rawData) {
        mData = rawData;
    }

    public Object get(String columnName) {
        return mData.get(columnName);
    }

    public String getString(String columnName) {
        return mData.getString(columnName);
    }

    public String getString(String columnName, String defaultValue) {
        return mData.getString(columnName, defaultValue);
    }

    public BigDecimal getBigDecimal(String columnName, int scale) {
        return mData.getBigDecimal(columnName, scale);
    }

    public int getPosition() {
        return mData.getPosition();
    }

    public int getInt(String columnName) {
        return mData.getInt(columnName);
    }

    public float getFloat(String columnName) {
        return mData.getFloat(columnName);
    }

    public boolean contains(String columnName) {
        return mData.contains(columnName);
    }

    public CursorRow copy() {
        return this.mData.copy();
    }

    /**
     * Reads the column as text through getString, under the interface's name.
     */
    @Override
    public String getColumnValue(String columnName) {
        return getString(columnName);
    }

    @Override
    public CursorRow getSourceRow() {
        return mData;
    }

    /**
     * Builds a new StoreItemData around the same underlying row, so both wrappers see the same
     * data.
     */
    @Override
    public StoreItemData getStoreItemData() {
        return new StoreItemData(mData);
    }

    public CursorRow getWritableDataCopy() {
        return mData.copy();
    }
}
