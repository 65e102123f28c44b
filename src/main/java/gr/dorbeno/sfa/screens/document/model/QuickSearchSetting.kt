/*
 * Immutable quick-search settings: filter column, optional operator and ordering, display title,
 * icon and result count.
 */
package gr.dorbeno.sfa.screens.document.model

data class QuickSearchSetting(
        val filterColumn: String,
        val operator: String?,
        val title: String,
        val icon: String,
        val numOfResults: Int,
        val orderByFilter: String?
)
