/*
 * Holds one balance row for an item at a company, site and warehouse. `balance1` is required; the
 * other balances are optional.
 */
package gr.dorbeno.sfa.activities.items.models

import java.util.UUID

data class ItemBalanceData(
    val itemId: UUID,
    val companyId: UUID,
    val company: String,
    val companySiteId: UUID,
    val companySite: String,
    val warehouseId: UUID,
    val warehouse: String,
    val balance1: String,
    val balance2: String?,
    val balance3: String?,
    val checkBalance: String?
)
