/*
 * Inserts one error record by running INSERT_ERROR_DB with a fresh random UUID, then the message,
 * stack trace and timestamp as arguments, and returns the exec Result unchanged.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database

import java.util.UUID

internal class AppRepositoryLogErrorClosure2x1(
    private val errorMessage: String,
    private val stackTrace: String,
    private val timestamp: Long
) : suspend (Database) -> Result<Unit> {

    override suspend fun invoke(database: Database): Result<Unit> =
        database.exec(
            AppRepository.INSERT_ERROR_DB,
            UUID.randomUUID().toString(),
            errorMessage,
            stackTrace,
            timestamp
        )
}
