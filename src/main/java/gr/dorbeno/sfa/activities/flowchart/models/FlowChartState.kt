/*
 * Models a flowchart screen as either an error message or a graph with its configuration. The
 * private constructor fills the shared nullable fields, so each subclass supplies only its own
 * values and leaves the rest null.
 */
package gr.dorbeno.sfa.activities.flowchart.models

import gr.dorbeno.sfa.ui.graphview.Graph

sealed class FlowChartState private constructor(
        val error: String?,
        val graph: Graph<FlowChartData>?,
        val config: FlowChartConfiguration?
) {
    data class Error(val message: String) : FlowChartState(message, null, null)
    data class Viewing(
            val data: Graph<FlowChartData>,
            val configuration: FlowChartConfiguration
    ) : FlowChartState(null, data, configuration)
}
