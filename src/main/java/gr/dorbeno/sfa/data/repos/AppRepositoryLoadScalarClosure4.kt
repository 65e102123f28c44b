/*
 * Runs one query and returns the first column of its first row as a string, wrapped in a Result.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import kotlinx.coroutines.CoroutineScope

internal class AppRepositoryLoadScalarClosure4(
    private val db: Database,
    private val query: String
) : suspend (CoroutineScope) -> Result<String?> {

    override suspend fun invoke(scope: CoroutineScope): Result<String?> {
        val scalarResult = db.query(query)

        // A query error becomes a failure before any cursor is touched.
        if (scalarResult.hasError) {
            return Result.failure(scalarResult.error)
        }

        // use closes the cursor on every return path inside this block.
        scalarResult.value.use {

            // A query with no rows is a success holding null, not a failure.
            if (!it.moveToFirst()) {
                return Result.success(null)
            }

            if (it.columnCount == 0) {
                return Result.failure("Query result must contain at least one column")
            }

            return Result.success(it.getString(0))
        }
    }
}
