/*
 * Runs a query and returns the first column of the first row as a blob, or success with null when
 * there are no rows. The use block closes the cursor on every return.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database

internal class AppRepositoryLoadByteArrayClosure2(private val query: String, private val args: Array<String>) {

    suspend operator fun invoke(database: Database): Result<ByteArray?> =
        database.query(query, args).getOrThrow.use { cursor ->
            if (!cursor.moveToFirst()) return Result.success(null)
            if (cursor.columnCount == 0) return Result.failure("Query result must contain at least one column")
            Result.success(cursor.getBlob(0))
        }
}
