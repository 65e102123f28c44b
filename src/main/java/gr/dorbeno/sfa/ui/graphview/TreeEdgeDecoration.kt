/*
 * Draws the connector lines of a tree graph onto the RecyclerView canvas behind its items. Node
 * positions come from the adapter's graph, and the direction and level gap come from the
 * Buchheim–Walker layout manager's configuration. For every node and each of its successors, it
 * rebuilds one shared Path as an elbow and strokes it with a single Paint.
 */
package gr.dorbeno.sfa.ui.graphview

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path

import androidx.recyclerview.widget.RecyclerView

/**
 * The default stroke is 5 px black with round joins and 10 px corner rounding, so elbow bends are
 * drawn curved; callers may pass their own Paint.
 */
class TreeEdgeDecoration(private val linePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    strokeWidth = 5F
    color = Color.BLACK
    style = Paint.Style.STROKE
    strokeJoin = Paint.Join.ROUND
    pathEffect = CornerPathEffect(10F)
}) : RecyclerView.ItemDecoration() {
    // One Path is reused for every edge on every frame and reset before each edge, so drawing
    // allocates no paths.
    private val linePath = Path()

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter
        val layoutManager = parent.layoutManager
        // Until both an adapter and a layout manager are attached there is nothing to place, so
        // drawing is skipped quietly.
        if (layoutManager == null || adapter == null) return
        // Any other adapter or layout manager throws on the first draw, because edges need the
        // graph and the orientation and level separation these two types expose.
        if (adapter !is AbstractGraphAdapter<*, *>) throw RuntimeException("TreeEdgeDecoration only works with ${AbstractGraphAdapter::class.simpleName}")
        if (layoutManager !is BuchheimWalkerLayoutManager) throw RuntimeException("TreeEdgeDecoration only works with ${BuchheimWalkerLayoutManager::class.simpleName}")
        val configuration = layoutManager.configuration


        val graph = adapter.graph
        // A null or empty graph draws nothing. Each node and successor pair yields its own path,
        // so a successor listed under two nodes gets two connectors.
        if (graph?.hasNodes() == true) {
            graph.nodes.forEach { node ->
                graph.successorsOf(node).forEach { successor ->
                    linePath.reset()
                    // Elbow connector from the successor, halfway across the level gap, to its parent node
                    when (configuration.orientation) {
                        BuchheimWalkerConfiguration.ORIENTATION_TOP_BOTTOM -> {
                            // Example: a successor at x=100, width 40, y=300, with levelSeparation
                            // 60 and a parent at x=50, width 80, gives the points (120,300),
                            // (120,270) and (90,270), then runs down to the parent's bottom at
                            // x=90.
                            linePath.moveTo(successor.x + successor.width / 2F, successor.y)
                            linePath.lineTo(
                                successor.x + successor.width / 2F,
                                successor.y - configuration.levelSeparation / 2F
                            )
                            linePath.lineTo(
                                node.x + node.width / 2F,
                                successor.y - configuration.levelSeparation / 2F
                            )
                            // Moving to the point just reached starts a new contour, so the corner
                            // effect does not round this second bend.
                            linePath.moveTo(
                                node.x + node.width / 2F,
                                successor.y - configuration.levelSeparation / 2F
                            )
                            linePath.lineTo(node.x + node.width / 2F, node.y + node.height)
                        }
                        BuchheimWalkerConfiguration.ORIENTATION_BOTTOM_TOP -> {
                            linePath.moveTo(
                                successor.x + successor.width / 2F,
                                successor.y + successor.height
                            )
                            linePath.lineTo(
                                successor.x + successor.width / 2F,
                                successor.y + successor.height + configuration.levelSeparation / 2F
                            )
                            linePath.lineTo(
                                node.x + node.width / 2F,
                                successor.y + successor.height + configuration.levelSeparation / 2F
                            )
                            linePath.moveTo(
                                node.x + node.width / 2F,
                                successor.y + successor.height + configuration.levelSeparation / 2F
                            )
                            linePath.lineTo(node.x + node.width / 2F, node.y + node.height)
                        }
                        BuchheimWalkerConfiguration.ORIENTATION_LEFT_RIGHT -> {
                            // Here the elbow runs along x: out from the successor's left side by
                            // half the level gap, vertically to the parent's middle height, then
                            // across to the parent's right edge.
                            linePath.moveTo(successor.x, successor.y + successor.height / 2F)
                            linePath.lineTo(
                                successor.x - configuration.levelSeparation / 2F,
                                successor.y + successor.height / 2F
                            )
                            linePath.lineTo(
                                successor.x - configuration.levelSeparation / 2F,
                                node.y + node.height / 2F
                            )
                            linePath.moveTo(
                                successor.x - configuration.levelSeparation / 2F,
                                node.y + node.height / 2F
                            )
                            linePath.lineTo(node.x + node.width, node.y + node.height / 2F)
                        }
                        BuchheimWalkerConfiguration.ORIENTATION_RIGHT_LEFT -> {
                            linePath.moveTo(
                                successor.x + successor.width,
                                successor.y + successor.height / 2F
                            )
                            linePath.lineTo(
                                successor.x + successor.width + configuration.levelSeparation / 2F,
                                successor.y + successor.height / 2F
                            )
                            linePath.lineTo(
                                successor.x + successor.width + configuration.levelSeparation / 2F,
                                node.y + node.height / 2F
                            )
                            linePath.moveTo(
                                successor.x + successor.width + configuration.levelSeparation / 2F,
                                node.y + node.height / 2F
                            )
                            linePath.lineTo(node.x + node.width, node.y + node.height / 2F)
                        }
                    }
                    // Each edge is stroked as soon as its path is built, because the next edge
                    // resets the shared path.
                    c.drawPath(linePath, linePaint)
                }
            }
        }

        super.onDraw(c, parent, state)
    }

}
