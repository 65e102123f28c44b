/*
 * Writes each import warning as its own row. It prepares one insert statement and reuses it,
 * binding a fresh id, a message built from the table, key and file position, the error text and a
 * timestamp.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.repos.entities.DataImportError

import java.util.Calendar
import java.util.UUID

// Stores every import warning as a row of the error table
internal class SyncServiceRepositoryBuildSummaryClosure6(
    private val warnings: List<DataImportError>,
) : suspend (Database) -> Unit {
    override suspend fun invoke(database: Database) {
        val statement = database.prepareStatement(AppRepository.INSERT_ERROR_DB).getOrThrow
        warnings.forEach { warn ->
            statement.clearBindings()
            statement.bindString(1, UUID.randomUUID().toString())
            statement.bindString(
                2,
                "error saving in ${warn.table} for key: ${warn.key} at file position ${warn.position}",
            )
            statement.bindString(3, warn.error)
            // Current time as epoch milliseconds, written as decimal text.
            statement.bindString(4, Calendar.getInstance().time.time.toString())
            database.execStatement(statement)
        }
    }
}
