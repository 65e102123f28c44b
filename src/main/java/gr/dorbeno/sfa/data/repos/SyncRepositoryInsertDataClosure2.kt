/*
 * Binds one row of table data to a prepared SQLite statement, following the table's column order,
 * and runs it through the database. Any exception comes back as a failed Result.
 */
package gr.dorbeno.sfa.data.repos

import android.database.sqlite.SQLiteStatement

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.db.TableInfo
import kotlinx.coroutines.CoroutineScope

internal class SyncRepositoryInsertDataClosure2(
    private val statement: SQLiteStatement,
    private val info: TableInfo,
    private val tableData: Map<String, Any?>,
    private val database: Database
) : suspend (CoroutineScope) -> Result<Unit> {

    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        try {
            // Clearing first ensures no value from an earlier use of the statement remains bound.
            statement.clearBindings()

            for (i in 0 until info.columns.size) {
                val column = info.columns[i]
                val value = tableData[column.name]
                if (value != null) {
                    // SQLite parameters are 1-based, so column 0 binds to index 1. Each column
                    // takes the first that applies: the row's value as a string, the column
                    // default, or null.
                    statement.bindString(i + 1, value.toString())
                } else if (column.defaultValue != null) {
                    statement.bindString(i + 1, column.defaultValue)
                } else {
                    statement.bindNull(i + 1)
                }
            }

            return database.execStatement(statement)
        } catch (t: Throwable) {
            return Result.failure(t)
        }
    }
}
