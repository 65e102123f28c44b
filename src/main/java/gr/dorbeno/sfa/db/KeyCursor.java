/*
 * Subclass of SQLiteCursor that adds no behaviour; its constructor passes the driver, edit table
 * and query straight to the parent.
 */
package gr.dorbeno.sfa.db;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

public class KeyCursor extends SQLiteCursor {

    public KeyCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(driver, editTable, query);
    }
}
