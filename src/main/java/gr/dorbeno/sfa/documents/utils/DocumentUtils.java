/*
 * Deletes one document's header row, line rows and discount rows from the local SQLite database
 * inside a single transaction, using the database helper obtained from SFA.
 */
package gr.dorbeno.sfa.documents.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.MainDBHelper;

public class DocumentUtils {

    public static void deleteDocumentFromDB(Context ctx, String strDocID) throws Exception {
        MainDBHelper dbHelper = SFA.getDBHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The transaction makes the deletes from Documents, DocumentLines and DocumentDiscounts
        // take effect together or not at all.
        db.beginTransaction();
        try {
            //execute deletes
            db.execSQL("DELETE FROM Documents WHERE DocumentId=@DocumentId", new Object[] { strDocID });
            db.execSQL("delete from DocumentLines where DocumentId = @DocumentId", new Object[] { strDocID });

            db.execSQL("delete from DocumentLines where DocumentId = @DocumentId");

            db.execSQL("delete from DocumentDiscounts where DocumentId = @DocumentId", new Object[] { strDocID });
            db.execSQL("delete from DocumentDiscounts where DocumentId = @DocumentId");

            // Without this mark, endTransaction in the finally block rolls back every delete,
            // which is what happens when any statement throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            dbHelper.close();
        }

    }
}
