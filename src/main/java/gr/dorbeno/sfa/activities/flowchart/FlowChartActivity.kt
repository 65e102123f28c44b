/*
 * Shows a tree-shaped flow chart inside a zoomable frame, driven entirely by data observed from
 * the view model. Settings set the title and install the tree layout manager, the adapter and the
 * edge decoration. State switches between the chart and an error panel and hands the graph to the
 * adapter. Context actions decide whether the action bar is shown, taps on nodes reach the view
 * model through the adapter callback, and a SHOW_LEGEND action opens a legend dialog.
 */
package gr.dorbeno.sfa.activities.flowchart

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.activities.flowchart.adapters.FlowChartAdapter
import gr.dorbeno.sfa.activities.flowchart.models.FlowChartSettings
import gr.dorbeno.sfa.activities.flowchart.models.FlowChartState
import gr.dorbeno.sfa.activities.flowchart.viewmodels.FlowChartViewModel
import gr.dorbeno.sfa.commands.appcommands.charts.FlowChartCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.ui.dialog.GenericDialog
import gr.dorbeno.sfa.ui.graphview.BuchheimWalkerLayoutManager
import gr.dorbeno.sfa.ui.graphview.TreeEdgeDecoration
import gr.dorbeno.sfa.ui.views.zoom.ZoomLayout
import gr.dorbeno.sfa.utils.resolveColor

class FlowChartActivity : CoreActivity<FlowChartViewModel>() {
    override val layout = R.layout.activity_flow_chart
    override val vmClass = FlowChartViewModel::class.java
    private val chart: RecyclerView by lazy { findViewById<RecyclerView>(R.id.graphs) }
    private val chartFrame: ZoomLayout by lazy { findViewById<ZoomLayout>(R.id.zoom_layout) }
    private val error: TextView by lazy { findViewById<TextView>(R.id.error) }
    private val errorFrame: View by lazy { findViewById<View>(R.id.error_frame) }
    private val loading: View by lazy { findViewById<View>(R.id.loading) }
    /**
     * Node taps are forwarded to vm::nodeSelected, and the lazy delegate defers building the
     * adapter until the view model exists.
     */
    private val adapter: FlowChartAdapter by lazy { FlowChartAdapter(vm::nodeSelected) }

    override fun setUpObservers(viewModel: FlowChartViewModel) {
        observe(vm.loading) { loading.visibility = if (it) View.VISIBLE else View.GONE }
        observe(vm.state, this::updateState)
        observe(vm.settings, this::updateSettings)
        observe(vm.actions, this::updateMenuActions)
    }

    private fun updateSettings(settings: FlowChartSettings) {
        title = settings.title
        // Every settings emission installs a fresh layout manager built from that emission's
        // configuration, with max sizing turned on.
        chart.layoutManager = BuchheimWalkerLayoutManager(settings.configuration).apply { setUseMaxSize(true) }
        chart.adapter = adapter

        // Update chart edges ============
        settings.edge.setColor(resolveColor(settings.edgeColor, Color.BLUE))
        // Edges are drawn by an item decoration using the shared edge object, whose colour was
        // just set from edgeColor with blue as the fallback.
        chart.addItemDecoration(TreeEdgeDecoration(settings.edge))
    }

    private fun updateState(state: FlowChartState) {
        // The two frames follow graph and error independently, so both hide when both are null and
        // both show when both are set.
        chartFrame.visibility = if (state.graph != null) View.VISIBLE else View.GONE
        errorFrame.visibility = if (state.error != null) View.VISIBLE else View.GONE

        if (state.graph != null) {
            val config = state.config
            // Zoom is reset to 1 with animation first, so a null config leaves the chart at that
            // scale and a non-null one applies its transformation and gravity on top.
            chartFrame.zoomTo(1f, true)
            config?.let {
                chartFrame.setTransformation(it.transformation, it.gravity)
            }
            adapter.submitGraph(state.graph)
        } else {
            if (state.error != null) {
                error.text = state.error
            }
        }
    }

    private fun updateMenuActions(actions: List<ContextAction>?) {
        when {
            // A null or empty action list hides the action bar, and otherwise the bar is shown and
            // the actions become the menu.
            actions.isNullOrEmpty() -> supportActionBar?.hide()
            else -> {
                supportActionBar?.show()
                setMenuActions(actions)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Apply the zoom limit once the chart has had time to lay out
        Handler().postDelayed({
            // The zoom settings are read from the view model 5 seconds after each resume, and when
            // zoom is not permitted the existing max zoom stays as it is.
            val flowConfigParams = vm.getFlowConfigParams()
            if (flowConfigParams.permittedToZoom)
                chartFrame.setMaxZoom(flowConfigParams.maxZoom, 0)
            chart.refreshDrawableState()
        }, 5_000)
    }

    override fun executeMenuItem(item: MenuItem): Boolean {
        // Returning false for unknown item ids and unhandled commands leaves the menu item to
        // other handling.
        val action = menuActions.find { it.id == item.itemId } ?: return false
        when (action.command) {
            "SHOW_LEGEND" -> GenericDialog.builder(FLOWCHART_LEGEND)
                .setLayout(R.layout.flowchart_legend)
                .setButtons(true, false, false)
                .setTitle(getString("\u03a4\u03cd\u03c0\u03bf\u03b9 \u03c0\u03b1\u03c1\u03b1\u03c3\u03c4\u03b1\u03c4\u03b9\u03ba\u03ce\u03bd \u03b4\u03b9\u03b1\u03b3\u03c1\u03ac\u03bc\u03bc\u03b1\u03c4\u03bf\u03c2"))
                .show(this)
            else -> return false
        }
        // True is returned only after the legend dialog has been shown.
        return true
    }

    companion object {
        /**
         * This is the extra key under which newInstance stores the FlowChartCommand.
         */
        const val COMMAND = "FlowChartActivity_COMMAND"
        private const val FLOWCHART_LEGEND = 1289

        @Suppress("unused")
        private const val TAG = "FlowChartActivity"

        @JvmStatic
        fun newInstance(context: Context, command: FlowChartCommand): Intent =
            Intent(context, FlowChartActivity::class.java).putExtra(COMMAND, command)
    }
}
