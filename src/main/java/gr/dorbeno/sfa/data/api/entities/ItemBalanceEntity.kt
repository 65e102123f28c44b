/*
 * Holds one stock balance, identified by company, company site, warehouse and item company IDs and
 * mapped from capitalised JSON keys; only CheckBalance may be null.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ItemBalanceEntity(
    @Json(name = "CompanyId")
    val companyId: String,
    @Json(name = "CompanySiteId")
    val companySiteId: String,
    @Json(name = "WarehouseId")
    val warehouseId: String,
    @Json(name = "ItemCompanyId")
    val itemCompanyId: String,
    @Json(name = "Balance")
    val balance: Double,
    @Json(name = "CheckBalance")
    val checkBalance: Double?
)
