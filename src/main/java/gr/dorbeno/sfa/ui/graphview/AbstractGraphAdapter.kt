package gr.dorbeno.sfa.ui.graphview

import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter over the nodes of a [Graph]: adapter position n is the graph's n-th node.
 */
abstract class AbstractGraphAdapter<VH : RecyclerView.ViewHolder, T> : RecyclerView.Adapter<VH>() {
    var graph: Graph<T>? = null
        private set

    override fun getItemCount(): Int = graph?.getNodeCount() ?: 0

    open fun getNode(position: Int): Node<T>? = graph?.getNodeAtPosition(position)

    open fun getNodeData(position: Int): T? = getNode(position)?.data

    /**
     * Shows a new graph (null shows nothing) and redraws every node.
     */
    @Suppress("NotifyDataSetChanged")
    open fun submitGraph(graph: Graph<T>?) {
        this.graph = graph
        notifyDataSetChanged()
    }
}
