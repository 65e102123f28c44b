/*
 * Declares a closeable, suspend-based database connection for running SQL with or without bound
 * arguments or prepared statements. It also covers queries that yield cursors, single scalar
 * reads, transactions, table inspection and row deletion. Every operation wraps its outcome in a
 * Result.
 */
package gr.dorbeno.sfa.data.db

import android.database.sqlite.SQLiteStatement
import gr.dorbeno.sfa.data.Result
import java.io.Closeable
import kotlin.reflect.KClass

interface Database : Closeable {

    suspend fun exec(sql: String): Result<Unit>
    suspend fun exec(sql: String, vararg args: Any?): Result<Unit>

    suspend fun execStatement(statement: SQLiteStatement): Result<Unit>

    suspend fun query(sql: String, args: Array<String> = emptyArray()): Result<SuspendCursor>

    suspend fun prepareStatement(query: String): Result<SQLiteStatement>

    suspend fun prepareStatement(type: TableStatement, info: TableInfo): Result<SQLiteStatement>

    suspend fun <T : Any> scalar(sql: String, classOfT: KClass<T>, vararg args: String): Result<T?>
    /**
     * Forwards to scalar with Int as the target class and spreads args into its vararg list.
     */
    suspend fun scalarInt(sql: String, args: Array<String> = emptyArray()) = scalar(sql, Int::class, *args)

    suspend fun beginTransaction(): Result<Transaction>

    suspend fun getTableInfo(table: String): Result<TableInfo?>
    suspend fun getTableNames(): Result<List<String>>
    suspend fun dispose(): Result<Unit>
    suspend fun delete(table: String, whereClause: String): Result<Int>

    companion object {
        // DATETIME is the DATE and TIME patterns joined by a quoted literal T.
        const val DATETIME = "yyyy-MM-dd'T'HH:mm:ss"
        const val DATE = "yyyy-MM-dd"
        const val TIME = "HH:mm:ss"
        const val VERSION = 149
    }
}
