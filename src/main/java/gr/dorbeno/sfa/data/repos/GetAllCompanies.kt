package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import java.util.UUID

suspend fun Database.getAllCompanies(): Result<Map<UUID, String>> {
    val result = mutableMapOf<UUID, String>()
    val c = this.query(
        """
                SELECT * FROM companies WHERE Active=1
            """.trimIndent(),
        arrayOf()
    ).getOrThrow
    // The cursor is closed even if reading a row throws; no rows give an empty map.
    c.use {
        if (c.moveToFirst()) {
            do {
                val companyId = c.optUUID("CompanyId")
                val companyTitle = c.optString("Title")
                // Rows lacking an id or title are skipped silently.
                if (companyId != null && companyTitle != null) {
                    // A repeated CompanyId keeps the title of the last row read.
                    result[companyId] = companyTitle
                }
            } while (c.moveToNext())
        }
    }
    return Result.success(result)
}
