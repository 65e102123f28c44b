/*
 * Holds the maximum zoom, transformation, gravity and zoom permission for a flowchart view.
 */
package gr.dorbeno.sfa.activities.flowchart.models

data class FlowChartConfiguration(
        val maxZoom: Float,
        val transformation: Int,
        val gravity: Int,
        val permittedToZoom: Boolean
)
