/*
 * Runs a raw SQL query and keeps values from its first row only. Each requested column is read at
 * once as a string, an int and a float into a MultiTypeValue. The typed getters then look values
 * up by column name and fall back to a default when the query had no rows or the column was not
 * stored. executeQuery and cursorRowFromQuery open and close the shared helper themselves, while
 * the WithOpenedDB variants leave the database open for the caller. mValues is never cleared, so
 * running a second query on the same instance appends to the earlier values.
 */
package gr.dorbeno.sfa.db.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.utils.log.LogCat;

import java.util.ArrayList;

public class SingleLineQueryResult {

    /**
     * Row count of the most recent query made by any execute or cursorRow method on this instance.
     */
    private int mCount;

    /**
     * Hold multi type value
     */
    private class MultiTypeValue {
        private final String stringValue;
        private final int intValue;
        private final float floatValue;
        private final String column;

        /**
         * All three forms are read eagerly from the cursor's current row, so the values stay
         * usable after the cursor is closed.
         */
        public MultiTypeValue(final String column, final Cursor cursor, final int index) {
            this.column = column;
            this.stringValue = cursor.getString(index);
            this.intValue = cursor.getInt(index);
            this.floatValue = cursor.getFloat(index);
        }

    }

    /**
     * First-row values in the order they were requested; a query that returns no rows adds nothing
     * here.
     */
    private final ArrayList<MultiTypeValue> mValues = new ArrayList<>();

    /**
     * Returns the first column of the first row, or null when there are no rows, when more than
     * one value is stored, or when any exception is thrown.
     */
    public String executeQuerySingleColumn(String qry) {
        try {
            executeQuery(qry);
            return mValues.size() == 1 ? mValues.get(0).stringValue : null;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns this so calls can be chained, as in new
     * SingleLineQueryResult().executeQuery(q).getInt(). The database and helper are closed even
     * when the query throws.
     */
    public SingleLineQueryResult executeQuery(String qry, final String... columns) {
        final MainDBHelper helper = SFA.getDBHelper();
        final SQLiteDatabase db = helper.getReadableDatabase();
        try {
            executeQueryWithOpenedDB(db, qry, columns);
        }
        finally {
            db.close();
            helper.close();
        }
        return this;
    }

    public SingleLineQueryResult executeQueryWithOpenedDB(final SQLiteDatabase db, final String qry, final String... columns) {
        Cursor c = null;
        try {
            LogCat.log(() -> "Executing : " + qry);
            c = db.rawQuery(qry, null);
            if (c != null) {
                mCount = c.getCount();
                if (mCount > 0 && c.moveToFirst()) {
                    // With no column names, the first result column is stored under the
                    // placeholder name "column", which the column-less getters then look up.
                    if (columns == null || columns.length <= 0) {
                        mValues.add(new MultiTypeValue("column", c, 0));
                    }
                    else {
                        for (final String column : columns) {
                            final int index = c.getColumnIndex(column);
                            if (index == -1) {
                                // Values already added for earlier columns stay in mValues after
                                // this throws.
                                throw new IndexOutOfBoundsException("SingleLineQueryResult: column '" + column + "' not found");
                            }
                            mValues.add(new MultiTypeValue(column, c, index));
                        }
                    }
                }
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return this;
    }

    public int getCount() {
        return mCount;
    }

    public boolean hasData() {
        return mCount > 0;
    }

    /**
     * Works only when exactly one value is stored. A query with zero rows stores none, so this
     * throws rather than returning 0, and getInt(defaultValue) does the same.
     */
    public int getInt() {
        if (mValues.size() != 1) {
            throw new RuntimeException("SingleLineQueryResult: please specify column (you asked for more than one columns)");
        }
        return getInt(mValues.get(0).column);

    }

    public int getInt(String column) {
        return getInt(column, 0);
    }

    public int getInt(int defaultValue) {
        if (mValues.size() != 1) {
            throw new RuntimeException("SingleLineQueryResult: please specify column (you asked for more than one columns)");
        }
        return getInt(mValues.get(0).column, defaultValue);
    }

    /**
     * Returns defaultValue when the last query had no rows or when the column was not requested.
     * With one row and columns "a" and "b", getInt("c", 5) returns 5.
     */
    public int getInt(String column, int defaultValue) {
        if (mCount == 0) {
            return defaultValue;
        }
        else {
            final MultiTypeValue multiTypeValue = getMultiValue(column);
            if (multiTypeValue == null) {
                return defaultValue;
            }
            return multiTypeValue.intValue;
        }
    }

    public float getFloat() {
        if (mValues.size() != 1) {
            throw new RuntimeException("SingleLineQueryResult: please specify column (you asked for more than one columns)");
        }
        return getFloat(mValues.get(0).column);
    }

    public float getFloat(String column) {
        return getFloat(column, 0);
    }

    public float getFloat(float defaultValue) {
        if (mValues.size() != 1) {
            throw new RuntimeException("SingleLineQueryResult: please specify column (you asked for more than one columns)");
        }
        return getFloat(mValues.get(0).column, defaultValue);
    }

    /**
     * Uses the same fallback as getInt(column, defaultValue), applied to the stored float.
     */
    public float getFloat(String column, float defaultValue) {
        if (mCount == 0) {
            return defaultValue;
        }
        else {
            final MultiTypeValue multiTypeValue = getMultiValue(column);
            if (multiTypeValue == null) {
                return defaultValue;
            }
            return multiTypeValue.floatValue;
        }
    }

    public String getString() {
        if (mValues.size() != 1) {
            throw new RuntimeException("SingleLineQueryResult: please specify column (you asked for more than one columns)");
        }
        return getString(mValues.get(0).column);
    }

    public String getStringOrNull() {
        //
        // getString() throws exceptions if there is something going wrong (i.e. no data found)
        // use this method if you do only want to know if the result exists or not.
        //
        try {
            return getString();
        }
        catch (Exception e) {
            //
            // We expect exceptions to be thrown when some relevant data are missing.
            // We just do not care. We return null.
            //
            return null;
        }
    }

    public String getString(String column) {
        return getString(column, null);
    }

    /**
     * Uses the same fallback as the int and float getters; getString(column) passes null as the
     * default.
     */
    public String getString(String column, String defaultValue) {
        if (mCount == 0) {
            return defaultValue;
        }
        else {
            final MultiTypeValue multiTypeValue = getMultiValue(column);
            if (multiTypeValue == null) {
                return defaultValue;
            }
            return multiTypeValue.stringValue;
        }
    }

    /**
     * A linear, case-sensitive search by exact name. If a column was requested twice, the first
     * stored value wins.
     */
    private MultiTypeValue getMultiValue(final String column) {
        for (final MultiTypeValue multiTypeValue : mValues) {
            if (multiTypeValue.column.equals(column)) {
                return multiTypeValue;
            }
        }
        return null;
    }

    public CursorRow cursorRowFromQuery(String qry) {
        final MainDBHelper helper = SFA.getDBHelper();
        final SQLiteDatabase db = helper.getReadableDatabase();
        try {
            return cursorRowFromQueryWithOpenedDB(db, qry);
        }
        finally {
            db.close();
            helper.close();
        }

    }

    /**
     * Returns the whole first row through CursorUtils.getRow, or null when there are no rows. It
     * updates mCount but not mValues, so the typed getters still see only values from earlier
     * execute calls.
     */
    public CursorRow cursorRowFromQueryWithOpenedDB(final SQLiteDatabase db, final String qry) {

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(qry, null);

            if (cursor != null) {
                mCount = cursor.getCount();
                if (mCount > 0) {
                    cursor.moveToFirst();
                    return CursorUtils.getRow(cursor);
                }
            }
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
