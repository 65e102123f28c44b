/*
 * Runs a raw SQL query and collects its rows into a map keyed by one column's string value,
 * closing the helper, database and cursor through nested use blocks.
 */
package gr.dorbeno.sfa.db.utils

import android.database.sqlite.SQLiteDatabase
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils

class MultiLinesQueryResult {

    fun getCursorRowsFromQuery(query: String, keyColumn: String): LinkedHashMap<String, CursorRow> {
        // Keeps rows in cursor order; a duplicate key replaces the earlier row but keeps its first
        // position.
        val result = LinkedHashMap<String, CursorRow>()
        SFA.dbHelper.use { helper ->
            helper.readableDatabase.use { db ->
                db.rawQuery(query, null).use { cursor ->
                    if (cursor != null && cursor.count > 0) {
                        if (cursor.moveToFirst()) {
                            do {
                                val row = CursorUtils.getRow(cursor)
                                val key = row.getString(keyColumn)
                                // Rows whose key column is null are dropped.
                                if (key != null) {
                                    result[key] = row
                                }
                            } while (cursor.moveToNext())
                        }
                    }
                }
            }
        }
        return result
    }
}
