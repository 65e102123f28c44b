/*
 * Groups six nullable Double amounts, so each figure can be missing on its own.
 */
package gr.dorbeno.sfa.data.repos.entities

data class CustomerFinancialData(
    val debit: Double?,
    val credit: Double?,
    val balance: Double?,
    val unSetRecBill: Double?,
    val unSetRecBillThird: Double?,
    val turnover: Double?,
)
