/*
 * Holds one node's key, title, HTML text, title colour and original-node flag.
 */
package gr.dorbeno.sfa.activities.flowchart.models

data class FlowChartData(
        val key: String,
        val title: String,
        val text: String,
        val color: Int,
        val originalNode: Boolean
)
