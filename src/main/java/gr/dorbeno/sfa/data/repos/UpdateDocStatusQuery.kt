/*
 * Builds and runs an UPDATE that sets a document's RecordStatus, and optionally its JobId and
 * CalcId, for the row matched by DocumentId.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.db.utils.RecordStatus

suspend fun Database.updateDocStatusQuery(status: RecordStatus, jobId: Int?, calcId: Int?, documentId: String): Result<Unit> {
    val sql = buildString {
        append("update documents set RecordStatus = ${status.value} ")
        // Statuses at or above SUBMITTED also set MDConError, EpAuthCode and EpSendStatus to null;
        // lower statuses leave those columns as they are.
        if (status.value >= RecordStatus.SUBMITTED.value) {
            append(", MDConError = null, EpAuthCode = null, EpSendStatus = null ")
        }
        // A null id leaves its column unchanged; for example, jobId 7 with calcId null adds only
        // ", JobId = 7 ".
        if (jobId != null) {
            append(", JobId = $jobId ")
        }
        if (calcId != null) {
            append(", CalcId = $calcId ")
        }
        // Only DocumentId is bound as a parameter; the status value and the ids are written into
        // the SQL as numbers.
        append(" where DocumentId = ? ")
    }

    return exec(sql, documentId)
}
