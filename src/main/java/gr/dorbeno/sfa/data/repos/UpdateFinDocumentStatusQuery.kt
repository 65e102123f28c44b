/*
 * Runs an UPDATE that sets one financial document's RecordStatus, matched by FinDocumentId, and
 * returns exec's Result.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.db.utils.RecordStatus

suspend fun Database.updateFinDocumentStatusQuery(status: RecordStatus, finDocumentId: String): Result<Unit> {
    val sql = buildString {
        append("update FinDocuments set RecordStatus = ${status.value}")
        append(" where FinDocumentId = ?")
    }

    return exec(sql, finDocumentId)
}
