/*
 * Builds a delete statement with no where clause from the table name and returns exec's result
 * unchanged.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database

/**
 * Deletes all rows of the given table.
 */
internal class AppRepositoryClearTableClosure2(
    private val table: String
) : suspend (Database) -> Result<Unit> {
    override suspend fun invoke(database: Database): Result<Unit> {
        return database.exec("delete from $table")
    }
}
