/*
 * Bundles a database helper, an open database and a cursor so that one close call releases all
 * three, in the order cursor, database, helper. The cursor is closed only if it is present and
 * still open. It also carries a one-way flag that callers can set to record that a row limit was
 * applied.
 */
package gr.dorbeno.sfa.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBCursorConnection {
    private final MainDBHelper mDBHelper;
    private final SQLiteDatabase mDB;
    private final Cursor mCursor;

    private boolean mLimitApplied;

    public DBCursorConnection(final MainDBHelper dbHelper, final SQLiteDatabase db, final Cursor cursor) {
        mDBHelper = dbHelper;
        mDB = db;
        mCursor = cursor;
    }

    public void close() {
        if(mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mDB.close();
        mDBHelper.close();
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public boolean isLimitApplied() {
        return mLimitApplied;
    }

    public void setLimitApplied() {
        this.mLimitApplied = true;
    }
}
