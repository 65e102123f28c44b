package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database

/**
 * Reads the first row of the query as a map of column name to value.
 */
internal class AppRepositoryLoadEntityClosure2(
    private val resolved: String
) : suspend (Database) -> Result<Map<String, String>> {

    override suspend fun invoke(database: Database): Result<Map<String, String>> {
        // With no rows the map stays empty and the call still succeeds.
        val result = mutableMapOf<String, String>()
        (database.query(resolved, arrayOf()).getOrThrow).use { cursor ->
            if (cursor.moveToFirst()) {
                for (cName in cursor.columnNames) {
                    result[cName] = cursor.getString(cName)
                }
            }
        }
        return Result.success(result.toMap())
    }
}
