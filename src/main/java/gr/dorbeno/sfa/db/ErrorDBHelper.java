/*
 * Opens the "errors.db" SQLite file at version 2 and creates a single errors table with a text
 * primary key gid, plus text columns for the message, stack trace, timestamp and four categories.
 * Any version change, upward or downward, drops the table and recreates it empty, so stored errors
 * do not survive it.
 */
package gr.dorbeno.sfa.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ErrorDBHelper extends SQLiteOpenHelper {
    /**
     * Changing this value makes existing installs take the drop-and-recreate path in onUpgrade or
     * onDowngrade.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "errors.db";
    // Errors table name
    private static final String TABLE_ERRORS = "errors";

    public ErrorDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sqlCreateApp = "CREATE TABLE " + TABLE_ERRORS + "("
                + "\n   gid TEXT PRIMARY KEY     NOT NULL,"
                + "\n   message TEXT,"
                + "\n   stacktrace TEXT,"
                + "\n   timestamp TEXT,"
                + "\n   category1 TEXT,"
                + "\n   category2 TEXT,"
                + "\n   category3 TEXT,"
                + "\n   category4 TEXT)";
        db.execSQL(sqlCreateApp);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ERRORS);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws, so a downgrade is routed through the same
        // drop-and-recreate path instead.
        onUpgrade(db, oldVersion, newVersion);
    }
}
