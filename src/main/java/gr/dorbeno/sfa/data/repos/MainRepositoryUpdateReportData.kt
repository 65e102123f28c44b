/*
 * Writes one job's posted, received and error values into ExVanReturnReportData, optionally
 * clearing the whole table first.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.utils.toDbVal

suspend fun updateReportData( db: Database, init: Boolean, id: Int, posted: String?, received: String?, error: String?) {

    if (init) {
        db.exec("DELETE FROM ExVanReturnReportData").getOrThrow
    }

    // Only non-null arguments become columns. For example, posted and error given with received
    // null produce (jobId, posted, error) VALUES (id, posted, error). On a conflicting row,
    // REPLACE rewrites the whole row, so omitted columns take their defaults.
    val columns = StringBuilder("INSERT OR REPLACE INTO ExVanReturnReportData (jobId")
    val values = StringBuilder("${id.toDbVal()}")

    posted?.let {
        columns.append(", posted")
        values.append(", ${it.toDbVal()}")
    }
    received?.let {
        columns.append(", received")
        values.append(", ${it.toDbVal()}")
    }
    error?.let {
        columns.append(", error")
        values.append(", ${it.toDbVal()}")
    }

    columns.append(") VALUES ($values)")

    db.exec("$columns").getOrThrow

}
