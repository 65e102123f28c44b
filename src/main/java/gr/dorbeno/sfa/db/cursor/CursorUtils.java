/*
 * Converts a row into a CursorRow, either from the current position of an Android Cursor or from a
 * JSON object. For a MemoryCursor, the stored current row is returned as is. For any other cursor,
 * each column is read according to its type, and a cell holding the UUID_VAR marker is replaced
 * with a fresh random UUID string.
 */
package gr.dorbeno.sfa.db.cursor;

import android.database.Cursor;

import gr.dorbeno.sfa.db.memorycursor.MemoryCursor;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CursorUtils {
    /**
     * Marker text matched case-insensitively; each matching cell gets its own new UUID.
     */
    public static final String UUID_VAR = "@NewUUID@";

    /**
     * The MemoryCursor branch returns the cursor's own row object without UUID substitution, so
     * edits to the result change the cursor's data.
     */
    public static CursorRow getRow(Cursor cursor) {
        if (cursor instanceof MemoryCursor) {
            return ((MemoryCursor) cursor).getCurrentRow();
        }
        CursorRow row = new CursorRow();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            Object data = getData(cursor, i);
            if (data != null && UUID_VAR.equalsIgnoreCase(data.toString())) {
                data = UUID.randomUUID().toString();
            }
            row.put(cursor.getColumnName(i), data);
        }
        row.setPosition(cursor.getPosition());
        return row;
    }

    /**
     * Integers come back as Integer when they fit the int range and as Long otherwise; blobs and
     * nulls both come back as null.
     */
    private static Object getData(Cursor cursor, int index) {
        Object data;
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_FLOAT:
                data = cursor.getDouble(index);
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                long longValue = cursor.getLong(index);
                // The cast round trip tests whether the value fits in an int. For example,
                // 3000000000 casts to -1294967296, which differs from the original, so the Long is
                // kept.
                if (longValue == (int) longValue) {
                    data = (int) longValue;
                } else {
                    data = longValue;
                }
                break;
            case Cursor.FIELD_TYPE_STRING:
                data = cursor.getString(index);
                break;
            default:
                data = null;
                break;
        }
        return data;
    }

    /**
     * JSON nulls are stored as Java null. Any exception ends the walk, and the row built so far is
     * returned, possibly partial.
     */
    public static CursorRow getRow(JSONObject json) {
        CursorRow row = new CursorRow();
        try {
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = json.get(key);
                // Keys whose value is a JSONArray get no entry in the row.
                if (!(value instanceof JSONArray)) {
                    if (json.isNull(key)) {
                        row.put(key, null);
                    } else {
                        row.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

}
