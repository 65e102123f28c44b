/*
 * Holds one insight type's key together with its title and description text.
 */
package gr.dorbeno.sfa.activities.reports.model

data class InsightTypeData(
    val type: String,
    val title: String,
    val description: String
)
