/*
 * Reads one company's CompanyDefaults row and returns its company, site and warehouse ids as a
 * triple, or null when no row exists.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import java.util.UUID

/**
 * Reads the company's `CompanyDefaults` row.
 */
internal class MainRepositoryLoadCompanyDefaultsClosure2(
    private val companyId: UUID,
) : suspend (Database) -> Result<Triple<UUID, UUID, UUID>?> {
    /**
     * @return (companyId, companySiteId, warehouseId) triple for the company's
     *         defaults, or null when there's no row.
     */
    override suspend fun invoke(database: Database): Result<Triple<UUID, UUID, UUID>?> {
        val cursor = database.query(
            "SELECT * FROM CompanyDefaults WHERE CompanyId = ?", arrayOf(companyId.toString())
        ).getOrThrow
        cursor.use {
            // Only the first matching row is read; any others are ignored.
            if (cursor.moveToFirst()) {
                // A null column makes `!!` throw out of invoke, and `use` still closes the cursor.
                val companyId = cursor.getUUID("CompanyId")!!
                val companySiteId = cursor.optUUID("CompanySiteId")!!
                val warehouseId = cursor.optUUID("WarehouseId")!!
                return Result.success(Triple(companyId, companySiteId, warehouseId))
            }
        }
        // Reached only when the query returned no rows.
        return Result.success(null)
    }
}
