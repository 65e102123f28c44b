/*
 * Runs the query on the readable main database, copies every row into a MemoryCursor named by the
 * caller, closes the database cursor and returns the copy wrapped with the helper and database.
 * Unlike the direct creator, the query text is run as is, without resolving.
 */
package gr.dorbeno.sfa.screens.list.cursorcreator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.DBCursorConnection;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.db.memorycursor.MemoryCursor;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.query.QueryParts;

public class MemoryCursorCreator implements CursorCreator {
   @Override
   public DBCursorConnection createCursor(QueryParts query, String name) {
      MainDBHelper dbHelper = SFA.getDBHelper();
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      Cursor newCursor;

      if (query == null) {
         return null;
      }

      LogCat.log(() -> "list_query2 " + query.toString());
      newCursor = db.rawQuery(query.toString(), null);
      MemoryCursor memoryCursor = new MemoryCursor(name);
      // moveToFirst is false for an empty result, so the memory cursor then gets no rows.
      if (newCursor.moveToFirst())
         do
            memoryCursor.insertOrUpdateRow(CursorUtils.getRow(newCursor));
         while (newCursor.moveToNext());

      newCursor.close();
      memoryCursor.setColumnsInfo(newCursor);
      newCursor = memoryCursor;

      return new DBCursorConnection(dbHelper, db, newCursor);
   }
}
