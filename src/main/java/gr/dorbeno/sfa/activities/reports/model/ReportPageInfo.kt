/*
 * Tracks a report's page position: title and page default to null, and total defaults to zero.
 */
package gr.dorbeno.sfa.activities.reports.model

data class ReportPageInfo(val title: String? = null, val page: Int? = null, val total: Int = 0)
