package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.db.Database
import gr.dorbeno.sfa.utils.toDbVal

suspend fun updateReportData( db: Database, init: Boolean, id: Int, posted: String?, received: String?, error: String?) {

    if (init) {
        db.exec("DELETE FROM ExVanReturnReportData").getOrThrow
    }

    val columns = StringBuilder("INSERT OR REPLACE INTO ExVanReturnReportData (jobId")
    val values = StringBuilder("${toDbVal(id)}")

    posted?.let {
        columns.append(", posted")
        values.append(", ${toDbVal(it)}")
    }
    received?.let {
        columns.append(", received")
        values.append(", ${toDbVal(it)}")
    }
    error?.let {
        columns.append(", error")
        values.append(", ${toDbVal(it)}")
    }

    columns.append(") VALUES ($values)")

    db.exec("$columns").getOrThrow

}
