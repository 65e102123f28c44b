/*
 * Reads every row of the named table from a supplied Database into column-name maps, sorted by the
 * header columns when any are given.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import org.json.JSONObject

internal class ListRepositorySendListReplyClosure(
    private val table: String,
    private val headers: List<String>,
) : suspend (Database) -> Result<List<MutableMap<String, Any>>> {
    override suspend fun invoke(database: Database): Result<List<MutableMap<String, Any>>> {
        var query = "select * from $table "
        // The headers become the sort columns, so table items with headers [code, name] gives
        // "select * from items  order by code,name", while empty headers leave the order
        // unspecified.
        if (headers.isNotEmpty()) query += " order by ${headers.joinToString(",")}"
        val resultList = mutableListOf<MutableMap<String, Any>>()
        val cursor = database.query(query, emptyArray<String>()).getOrThrow("Error executing load query")
        // use closes the cursor even if reading a row throws.
        cursor.use { current ->
            if (current.moveToFirst()) {
                do {
                    val row: MutableMap<String, Any> = mutableMapOf()
                    val count = current.columnCount
                    for (i in 0 until count) {
                        // Columns with no name are skipped instead of stored under a null key.
                        val colName = current.getColumnName(i) ?: continue
                        // Null column values are stored as JSONObject.NULL
                        row[colName] = current.optAny(i) ?: JSONObject.NULL
                    }
                    resultList.add(row)
                } while (current.moveToNext())
            }
        }
        return Result.success(resultList)
    }
}
