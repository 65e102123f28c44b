/*
 * Runs the SQL given at construction without arguments and returns, as a success Result, the first
 * column of every row as a string in row order.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database

internal class MainRepositoryGetPendingJobIdsClosure2(
    private val query: String
) : suspend (Database) -> Result<List<String>> {

    override suspend fun invoke(database: Database): Result<List<String>> {
        val items: MutableList<String> = mutableListOf()
        val df = database.query(query, arrayOf())
        return df.getOrThrow.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.optString(0)
                    // Null values are skipped, and a query with no rows gives an empty list.
                    if (id != null) items.add(id)
                } while (cursor.moveToNext())
            }

            Result.success(items)
        }
    }
}
