/*
 * Provides an in-memory Cursor over a list of CursorRow objects, keyed by the column named at
 * construction. Rows are added or replaced through insertOrUpdateRow and removed by key.
 * Navigation methods move a position index and keep mCurrentRow on the row there, which
 * CursorUtils.getRow returns. Column names and counts come from a separate definition cursor, so
 * setColumnsInfo must be called before any column lookup or typed getter. close clears the row
 * list and drops it.
 */
package gr.dorbeno.sfa.db.memorycursor;

import android.database.Cursor;

import gr.dorbeno.sfa.db.cursor.CursorRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MemoryCursor extends AbstractCursor {
    /**
     * Set to null by close.
     */
    private ArrayList<CursorRow> mRows;
    /**
     * -1 means before the first row, so a first moveToNext lands on row 0.
     */
    private int mPosition = -1;
    private final String mKey;
    private Cursor mDefinitionCursor;
    private CursorRow mCurrentRow;
    private boolean mIsClosed = false;
    /**
     * Key values already stored, used to tell an insert from an update without scanning the rows.
     * Only the key set matters; each value put is true.
     */
    private final HashMap<String, Boolean> keysCache;

    public MemoryCursor(String key) {
        this.mRows = new ArrayList<>();
        mKey = key;
        keysCache = new HashMap<>();
    }

    /**
     * Appends the row when its key is null, empty or not yet in keysCache. Otherwise it replaces
     * the stored row with the same key in place, keeping that row's position. Rows with null or
     * empty keys are never merged, so several can coexist.
     */
    public void insertOrUpdateRow(CursorRow row) {
        String keyValue = row.getString(mKey);

        // The null check comes first so equals is never called on a null key.
        if (keyValue == null || keyValue.equals("") || !keysCache.containsKey(keyValue)) {
            // Item has no key value or its key is not known yet, append it
            mRows.add(row);
            // Null and empty keys are recorded too, but the check above appends such rows before
            // the cache is consulted.
            keysCache.put(keyValue, true);
            return;
        }
        // Item must exist in the MemoryCursor, update it
        for (int i = 0; i < mRows.size(); i++) {
            CursorRow storedRow = mRows.get(i);

            if (storedRow.getString(mKey).equals(keyValue)) {
                mRows.set(i, row);
                break;
            }
        }
    }

    public void setColumnsInfo(Cursor sourceCursor) {
        mDefinitionCursor = sourceCursor;
    }

    public CursorRow getCurrentRow() {
        return mCurrentRow;
    }

    public ArrayList<CursorRow> getRows() {
        return mRows;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean moveToPosition(int position) {
        // Out-of-range positions leave the current position and row unchanged.
        if (position < 0 || position >= mRows.size()) {
            return false;
        }
        setPosition(position);
        return true;
    }

    @Override
    public boolean moveToFirst() {
        if (mRows == null || mRows.size() <= 0) {
            return false;
        }
        setPosition(0);
        return true;
    }

    @Override
    public boolean moveToNext() {
        // Example: with 3 rows at position 2, 3 > 2, so it returns false and the cursor stays on
        // the last row.
        if (mRows == null || (mPosition + 1) > mRows.size() - 1) {
            return false;
        }
        setPosition(mPosition + 1);
        return true;
    }

    @Override
    public boolean moveToPrevious() {
        // Returns false from position 0 and from the initial -1.
        if (mRows == null || mPosition <= 0) {
            return false;
        }
        setPosition(mPosition - 1);
        return true;
    }

    /**
     * Also stamps the index onto the row, so a row taken from getCurrentRow reports where it sits.
     * After moveItem or removeItem, rows keep their old stamps until they are visited again.
     */
    private void setPosition(int position) {
        mPosition = position;
        mCurrentRow = mRows.get(position);
        mCurrentRow.setPosition(position);
    }

    // Column information comes from the definition cursor
    @Override
    public int getColumnIndex(String columnName) {
        return mDefinitionCursor.getColumnIndex(columnName);
    }

    @Override
    public String getColumnName(int index) {
        return mDefinitionCursor.getColumnName(index);
    }

    @Override
    public String[] getColumnNames() {
        return mDefinitionCursor.getColumnNames();
    }

    @Override
    public int getColumnCount() {
        return mDefinitionCursor.getColumnCount();
    }

    @Override
    public String getString(int columnIndex) {
        // Maps the index to a name through the definition cursor, then reads by name from the
        // current row. The definition cursor's column names must therefore match the row keys.
        // Returns null when no row is current.
        String value = null;

        if (mCurrentRow != null) {
            value = mCurrentRow.getString(getColumnName(columnIndex));
        }
        return value;
    }

    @Override
    public short getShort(int columnIndex) {
        return 0;
    }

    @Override
    public int getInt(int columnIndex) {
        // Returns 0 when no row is current, in the same way as getString and getFloat.
        int value = 0;

        if (mCurrentRow != null) {
            value = mCurrentRow.getInt(getColumnName(columnIndex));
        }
        return value;
    }

    @Override
    public long getLong(int columnIndex) {
        return 0;
    }

    @Override
    public float getFloat(int columnIndex) {
        float value = 0;

        if (mCurrentRow != null) {
            value = mCurrentRow.getFloat(getColumnName(columnIndex));
        }
        return value;
    }

    @Override
    public double getDouble(int columnIndex) {
        return 0;
    }

    @Override
    public int getType(int columnIndex) {
        return 0;
    }

    @Override
    public boolean isNull(int columnIndex) {
        return false;
    }

    @Override
    public void close() {
        mIsClosed = true;
        if (mRows != null) {
            mRows.clear();
            mRows = null;
        }
    }

    @Override
    public boolean isClosed() {
        return mIsClosed;
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Swaps the two rows instead of shifting the rows between them: moving 0 to 2 in [A,B,C]
        // gives [C,B,A]. mPosition and mCurrentRow are not updated.
        Collections.swap(mRows, fromPosition, toPosition);
    }

    /**
     * Removes the first stored row whose key matches the given row's key, and drops that key from
     * keysCache so it can be inserted again later. Rows without the key column are ignored.
     */
    public void removeItem(CursorRow row) {
        if (mRows == null) {
            return;
        }

        if (mRows.size() == 0) {
            return;
        }

        if (!row.contains(mKey)) {
            return;
        }

        String keyValue = row.getString(mKey);

        for (int i = 0; i < mRows.size(); i++) {
            // The argument's key is on the left, so stored rows with a null key simply don't
            // match.
            if (keyValue.equals(mRows.get(i).getString(mKey))) {
                mRows.remove(i);
                keysCache.remove(keyValue);
                break;
            }
        }
    }
}
