/*
 * Writes each import warning into the error table, reusing one prepared statement and executing it
 * once per warning, so an empty list inserts nothing.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.repos.entities.DataImportError
import java.util.Calendar
import java.util.UUID

// Stores each import warning as a row in the error table
internal class ServiceRepositoryImplBuildSummaryClosure6(
    private val warnings: List<DataImportError>
) : suspend (Database) -> Unit {

    override suspend fun invoke(database: Database) {
        database.prepareStatement(AppRepository.INSERT_ERROR_DB).getOrThrow.let { statement ->
            for (e in warnings) {
                statement.clearBindings()
                // Each row gets a fresh random UUID, so identical warnings still get distinct ids.
                statement.bindString(1, UUID.randomUUID().toString())
                statement.bindString(2, "error saving in ${e.table} for key: ${e.key} at file position " +
                        "${e.position}")
                statement.bindString(3, e.error)
                // The timestamp is epoch milliseconds as a decimal string, taken separately for
                // each row.
                statement.bindString(4, Calendar.getInstance().time.time.toString())
                database.execStatement(statement)
            }
        }
    }
}
