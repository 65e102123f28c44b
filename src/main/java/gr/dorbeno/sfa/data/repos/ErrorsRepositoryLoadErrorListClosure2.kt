/*
 * Fetches one page of error records, newest first, and appends each row that has a valid gid to
 * the caller's list. It then returns a copy of that list as a success result.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.data.repos.entities.ErrorHeaderEntity
import gr.dorbeno.sfa.utils.toUUIDOrNull

internal class ErrorsRepositoryLoadErrorListClosure2(
    private val size: Int,
    private val start: Int,
    private val data: MutableList<ErrorHeaderEntity>
) : suspend (Database) -> Result<List<ErrorHeaderEntity>> {
    override suspend fun invoke(database: Database): Result<List<ErrorHeaderEntity>> {
        // LIMIT size OFFSET start means size 20 and start 40 give rows 41 to 60 of the
        // newest-first order, and use closes the cursor afterwards.
        return database.query("SELECT * FROM Errors ORDER BY timestamp DESC LIMIT $size OFFSET $start", emptyArray()).getOrThrow.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val gid = cursor.getString("gid")?.toUUIDOrNull()

                    // Rows whose gid is missing or is not a valid UUID are skipped.
                    if (gid != null) {
                        // columns are read in this order: message, timestamp, stacktrace
                        val message = cursor.getString("message")
                        val timestamp = cursor.getLong("timestamp")
                        val stacktrace = cursor.getString("stacktrace")
                        data.add(
                            ErrorHeaderEntity(
                                gid,
                                message,
                                stacktrace,
                                timestamp
                            )
                        )
                    }

                } while (cursor.moveToNext())
            }

            // Anything already in data stays in the result, ahead of this page.
            Result.success(data.toList())
        }
    }
}
