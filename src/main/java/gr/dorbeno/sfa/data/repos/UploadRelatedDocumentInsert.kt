/*
 * Runs one insert with its arguments; a failed exec throws from getOrThrow, so success is returned
 * only after the insert succeeds.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database

internal class UploadRelatedDocumentInsert(
    private val insertQuery: String,
    private val args: Array<Any?>
) {
    suspend fun execute(database: Database): Result<Unit> {
        database.exec(insertQuery, *args).getOrThrow
        return Result.success()
    }
}
