/*
 * Runs the given insert statement with its arguments spread as bind values, then returns a success
 * result.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database

internal class ListRepositoryUploadRelatedDocumentClosure2(
    private val insertQuery: String,
    private val args: Array<Any?>,
) : suspend (Database) -> Result<Unit> {
    override suspend fun invoke(database: Database): Result<Unit> {
        database.exec(insertQuery, *args).getOrThrow
        return Result.success()
    }
}
