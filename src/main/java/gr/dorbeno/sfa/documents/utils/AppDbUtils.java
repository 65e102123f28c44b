/*
 * Counts the draft documents stored for one customer in the Documents table. It returns that
 * count, or -1 when the query throws or returns no row.
 */
package gr.dorbeno.sfa.documents.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.dorbeno.sfa.SFA;

public class AppDbUtils {

    public static int hasDraft(String customerId) {
        SQLiteDatabase db = SFA.getDBHelper().getReadableDatabase();
        try {
            Cursor c = db.rawQuery("SELECT Count(*) FROM Documents doc " +
                    "WHERE doc.IsDraft=1 " +
                    "AND CustomerId = ?", new String[]{String.valueOf(customerId)});
            try {
                if (c.moveToNext()) {
                    return c.getInt(0);
                }
            } finally {
                // The cursor and the database are both closed after every call, before the count
                // reaches the caller.
                c.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

}
