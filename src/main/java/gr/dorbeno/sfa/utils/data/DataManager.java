/*
 * Holds several CursorRow sets under string keys and flattens them into one row. In that row each
 * column name is prefixed with its set's key and a dot, except under a blank key, where columns
 * keep their plain names. The flattened row is built on first request and reused until setData
 * clears it.
 */
package gr.dorbeno.sfa.utils.data;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.utils.StringExtKt;

import java.util.HashMap;
import java.util.Map;

public class DataManager {
    private final HashMap<String, CursorRow> mDataSet;
    private CursorRow lastCursorRow;

    public DataManager() {
        mDataSet = new HashMap<>();
    }

    /**
     * Stores the row under the blank key, so its columns appear unprefixed in getDataRow.
     */
    public DataManager(CursorRow pData) {
        this();

        setData("", pData);
    }

    /**
     * Only clears the cached flattened row; pData is not stored.
     */
    public void setContextData(CursorRow pData) {
        lastCursorRow = null;
    }

    public void setContextData1(CursorRow pData) {
        lastCursorRow = null;
    }

    public void setData(String pKey, CursorRow pData) {
        pKey = pKey == null ? "" : pKey;

        // A null row is stored as an empty CursorRow, replacing any row already held under that
        // key.
        mDataSet.put(pKey, pData == null ? new CursorRow() : pData);

        lastCursorRow = null;
    }

    public CursorRow getDataRow() {
        if (lastCursorRow == null) {
            lastCursorRow = createFullDataRow();
        }
        return lastCursorRow;
    }

    private CursorRow createFullDataRow() {
        CursorRow fullDataRow = new CursorRow();

        // Under key "order", column "id" becomes "order.id". HashMap iteration order is not fixed,
        // so when two names collide, such as a blank-key column named "order.id", which value is
        // kept is not fixed either.
        for (Map.Entry<String, CursorRow> dataEntry : mDataSet.entrySet()) {
            CursorRow dataRow = dataEntry.getValue();

            for (Map.Entry<String, Object> entry : dataRow.getData().entrySet()) {
                String key = (StringExtKt.isNullOrBlank(dataEntry.getKey()) ? "" : dataEntry.getKey() + ".") + entry.getKey();

                fullDataRow.put(key, entry.getValue());
            }
        }

        return fullDataRow;
    }

    public boolean isEmpty() {
        return mDataSet.size() == 0;
    }

    /**
     * Returns null for a key that was never set; a null key finds nothing, because setData stores
     * it under "".
     */
    public CursorRow getData(String pKey) {
        return mDataSet.get(pKey);
    }
}
