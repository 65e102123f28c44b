/*
 * Runs a raw SQL query on a background thread and passes the open cursor, or any error, to a
 * listener. The query text is resolved before execution. The cursor is closed once the listener
 * returns. The database and its helper are closed after a query attempt.
 */
package gr.dorbeno.sfa.utils.async;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.query.QueryParts;
import gr.dorbeno.sfa.utils.query.QueryUtils;

public class AsyncDB {

	public static void execute(QueryParts query, final AsyncQueryResultListener listener){
		AsyncUtils.run(new AsyncUtils.BackgroundListener()
		{
			@Override
			public void onRunInBackground()
			{
				MainDBHelper helper = SFA.getDBHelper();
				SQLiteDatabase database = helper.getReadableDatabase();
				// A null query is reported to the listener as an error, and no SQL is run.
				if(query == null){
					if(listener != null) {
						listener.onQueryError(new Exception("AsyncDB: No query provided"));
					}
					return;
				}
				String sQuery = query.toString();

				try {
					final String resolvedQuery = QueryUtils.resolveQuery(sQuery);

					LogCat.log(() -> "AsyncDB Query " + resolvedQuery);

					Cursor cursor = database.rawQuery(resolvedQuery, null);

					if(listener != null) {
						// The listener runs on the background thread and must read the cursor
						// inside this call, because the cursor is closed as soon as it returns.
						listener.onQueryResult(cursor);
					}
					if(!cursor.isClosed()) {
						cursor.close();
					}
				} catch (Exception e) {
					if(listener != null) {
						listener.onQueryError(e);
					}
				} finally {
					database.close();
					helper.close();
				}
			}
		});
	}

	public interface AsyncQueryResultListener{
		void onQueryResult(Cursor pCursor);
		void onQueryError(Exception pException);
	}
}
