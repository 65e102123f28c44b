/*
 * Moshi model of a warehouse id with main and sales flags that default to 0.
 */
package gr.dorbeno.sfa.data.api.entities

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BalanceWarehouse(
	@field:Json(name = "WarehouseId") val id: String,
	@field:Json(name = "IsMain") val main: Int = 0,
	@field:Json(name = "AllowSales") val sales: Int = 0
)
