/*
 * Models the insights screen as picking from items, viewing one insight's data, or showing an
 * error.
 */
package gr.dorbeno.sfa.activities.reports.model

sealed class InsightsState {
    data class Selecting(val title: String, val items: List<InsightSelectItem>) : InsightsState()
    data class Viewing(val title: String, val maximized: Boolean, val data: String) : InsightsState()
    data class Error(val message: String, val allowBack: Boolean) : InsightsState()
}
