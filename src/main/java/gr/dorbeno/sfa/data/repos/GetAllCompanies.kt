/*
 * Reads active companies into a map from company id to title, closing the cursor when done.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import java.util.UUID

suspend fun Database.getAllCompanies(): Result<Map<UUID, String>> {
    val result = mutableMapOf<UUID, String>()
    val cursor = this.query(
        """
                SELECT * FROM companies WHERE Active=1
            """.trimIndent(),
        arrayOf()
    ).getOrThrow
    cursor.use {
        // With no rows, moveToFirst is false and an empty map is returned.
        if (cursor.moveToFirst()) {
            do {
                val companyId = cursor.optUUID("CompanyId")
                val companyTitle = cursor.optString("Title")
                // Rows missing either value are skipped; a repeated id keeps the last row's title.
                if (companyId != null && companyTitle != null) {
                    result[companyId] = companyTitle
                }
            } while (cursor.moveToNext())
        }
    }
    return Result.success(result)
}
