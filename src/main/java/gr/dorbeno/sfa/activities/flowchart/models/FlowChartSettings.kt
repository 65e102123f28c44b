/*
 * Groups a flowchart title, an edge Paint, a Buchheim-Walker layout configuration and an edge
 * colour string.
 */
package gr.dorbeno.sfa.activities.flowchart.models

import android.graphics.Paint
import gr.dorbeno.sfa.ui.graphview.BuchheimWalkerConfiguration

data class FlowChartSettings(
        val title: String,
        val edge: Paint,
        val configuration: BuchheimWalkerConfiguration,
        val edgeColor: String
)
