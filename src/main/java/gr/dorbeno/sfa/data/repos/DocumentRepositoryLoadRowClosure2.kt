/*
 * Copies one row of table into reply as column name to string value. Query errors are thrown
 * through getOrThrow, and use closes the cursor.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.db.cursor.CursorRow

class DocumentRepositoryLoadRowClosure2(
    private val table: String,
    private val condition: String?,
    private val reply: CursorRow,
) : suspend (Database) -> Result<Unit> {
    override suspend fun invoke(db: Database): Result<Unit> {
        // Without a condition nothing is selected, so only the column names are filled with nulls
        db.query("SELECT * FROM $table WHERE ${condition ?: "0=1"}", emptyArray()).getOrThrow.use { cursor ->
            if (cursor.moveToFirst()) {
                val count = cursor.columnCount
                for (index in 0 until count) {
                    // Columns whose name comes back null are skipped.
                    cursor.getColumnName(index)?.let { name ->
                        reply.put(name, cursor.optString(index))
                    }
                }
            } else {
                // When no row matches, each column is still put into reply with a null value.
                cursor.columnNames.forEach { name ->
                    reply.put(name, null)
                }
            }
        }
        return Result.success()
    }
}
