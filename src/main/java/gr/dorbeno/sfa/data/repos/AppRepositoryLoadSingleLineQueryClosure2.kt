package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database

internal class AppRepositoryLoadSingleLineQueryClosure2(
    private val query: String
) : suspend (Database) -> Result<Map<String, String>> {

    /**
     * getOrThrow throws on a query error instead of returning a failure Result.
     */
    override suspend fun invoke(database: Database): Result<Map<String, String>> {

        val row = mutableMapOf<String, String>()

        // Only the first row is read, one entry per column
        database.query(query).getOrThrow.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.columnNames.forEach {
                    // Values are read as strings; a NULL column is left out of the row (callers
                    // read it with opt); a repeated column name keeps the last value.
                    cursor.optString(it)?.let { value -> row[it] = value }
                }
            }
        }

        // When there are no rows this is an empty map.
        return Result.success(row.toMap())
    }
}
