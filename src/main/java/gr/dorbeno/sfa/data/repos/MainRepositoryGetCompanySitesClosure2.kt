/*
 * Queries one company's non-system sites, puts each site id and title into the map given at
 * construction, and returns that same map as a success Result, keeping entries already in it.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.db.Database
import java.util.UUID

internal class MainRepositoryGetCompanySitesClosure2(
    private val companyId: UUID,
    private val sites: MutableMap<UUID, String>
) : suspend (Database) -> Result<Map<UUID, String>> {

    override suspend fun invoke(database: Database): Result<Map<UUID, String>> {
        val df = database.query("SELECT * FROM CompanySites where CompanyId = ? AND IsSystem=0", arrayOf(companyId.toString()))
        return df.getOrThrow.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val uuid = cursor.optUUID("CompanySiteId")
                    val title = cursor.optString("Title")
                    // Rows missing an id or title are skipped, and a repeated id overwrites its
                    // earlier title.
                    if (uuid != null && title != null) sites[uuid] = title
                } while (cursor.moveToNext())
            }

            Result.success(sites)
        }
    }
}
