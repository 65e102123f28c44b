/*
 * Runs a list query directly against the readable main database and returns the live cursor
 * wrapped with its helper and database; the name argument is not used. A private helper can log
 * SQLite's query plan for a statement.
 */
package gr.dorbeno.sfa.screens.list.cursorcreator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.DBCursorConnection;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.query.QueryParts;
import gr.dorbeno.sfa.utils.query.QueryUtils;

public class DBCursorCreator implements CursorCreator {
   @Override
   public DBCursorConnection createCursor(QueryParts query, String name) {
      MainDBHelper dbHelper = SFA.getDBHelper();
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      Cursor newCursor;

      // A null query yields null, though the database has already been opened above.
      if (query == null) {
         return null;
      }

      // The query text goes through QueryUtils.resolveQuery before running; the log message is
      // built only inside the lambda.
      String sql = QueryUtils.resolveQuery(query.toString());
      LogCat.log(() -> "list query1 " + sql);

      newCursor = db.rawQuery(sql, null);

      return new DBCursorConnection(dbHelper, db, newCursor);
   }

   private void printQueryPlan(SQLiteDatabase db, String query) {
      query = "EXPLAIN QUERY PLAN\n" + query;
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         StringBuilder sb = new StringBuilder();
         // With the getCount guard an empty plan logs an empty message; a result without a detail
         // column throws from getColumnIndexOrThrow.
         if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
               sb.append(cursor.getString(cursor.getColumnIndexOrThrow("detail")));
               sb.append("\n");
            } while (cursor.moveToNext());
         }

         LogCat.log(() -> "query_plan " + sb.toString());

      } finally {
         // Closing in finally releases the cursor even when reading the plan throws.
         if (cursor != null && !cursor.isClosed()) {
            cursor.close();
         }
      }
   }
}
