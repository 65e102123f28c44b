/*
 * Runs a caller-supplied insert with its spread arguments and returns an empty success Result.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database

suspend fun Database.uploadRelatedDocumentQuery(insertQuery: String, args: Array<out Any?>): Result<Any?> {

    // Throws if the insert failed
    exec(insertQuery, *args).getOrThrow
    // This line runs only when exec succeeded, and the insert's own result value is dropped.
    return Result.success()
}
