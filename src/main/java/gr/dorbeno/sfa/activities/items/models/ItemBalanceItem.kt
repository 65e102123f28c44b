/*
 * Rows of the balance list, one subclass per row kind, each passing its own identifier up as the
 * common id.
 */
package gr.dorbeno.sfa.activities.items.models

sealed class ItemBalanceItem(val id: String) {
    data class Company(val companyId: String, val name: String): ItemBalanceItem(companyId)
    /**
     * The four text columns mu1, mu2, mu3 and muCheck line up with the four balance columns of
     * Warehouse.
     */
    data class CompanySite(
        val companySiteId: String,
        val name: String,
        val mu1: String,
        val mu2: String,
        val mu3: String,
        val muCheck: String
    ): ItemBalanceItem(companySiteId)
    data class Warehouse(
        val warehouseId: String,
        val name: String,
        val balance1: String,
        val balance2: String,
        val balance3: String,
        val checkBalance: String
    ): ItemBalanceItem(warehouseId)
}
