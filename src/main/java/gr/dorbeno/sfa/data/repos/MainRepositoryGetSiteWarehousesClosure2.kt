package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import java.util.UUID

/**
 * Loads the warehouses of the given company site that are not the parent of any other
 * warehouse, ordered by description, into [warehouses] and returns that map.
 */
internal class MainRepositoryGetSiteWarehousesClosure2(
    private val companyId: UUID,
    private val companySiteId: UUID,
    private val warehouses: MutableMap<UUID, String>,
) : suspend (Database) -> Result<Map<UUID, String>> {
    override suspend fun invoke(database: Database): Result<Map<UUID, String>> {
        // ifNull maps a null parent to an empty string, so the subquery never yields NULL; a NULL
        // there would make NOT IN match no row at all.
        val cursor = database.query(
            "SELECT WarehouseId, Description FROM Warehouses WHERE CompanyId = ? AND CompanySiteId = ? " +
                    "AND WarehouseId NOT IN (SELECT ifNull(WarehouseParentId,'') FROM Warehouses) " +
                    "ORDER BY Description", arrayOf(companyId.toString(), companySiteId.toString())
        ).getOrThrow
        cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    val uuid = cursor.optUUID("WarehouseId")
                    val name = cursor.optString("Description")
                    // Rows lacking an id or description are skipped rather than failing the whole
                    // load.
                    if (uuid != null && name != null) {
                        warehouses[uuid] = name
                    }
                } while (cursor.moveToNext())
            }
            // Entries already in the passed map are kept, and a repeated id keeps the last
            // description read.
            return Result.success(warehouses)
        }
    }
}
