/*
 * Places the nodes of a graph for a RecyclerView in two passes that share state through the Node
 * objects. onMeasure binds and measures a view for every adapter position, writes each size into
 * its node, then calls run, which builds a spanning forest, gives each tree breadth-axis centres
 * with firstWalk and secondWalk, sets the trees side by side and stacks the levels along the depth
 * axis, writing every node's top-left corner. onLayoutChildren only reads those sizes and corners,
 * so positions are current only after onMeasure has run for the current graph. All walk state
 * lives in a map that run builds afresh on each call.
 */
package gr.dorbeno.sfa.ui.graphview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

/**
 * Lays the nodes of an [AbstractGraphAdapter]'s graph out as a tree (or a row of trees), with the
 * linear-time tree drawing of Buchheim, Jünger and Leipert (an improvement of Walker's
 * algorithm): parents centred over their children, subtrees packed as tightly as the
 * [configuration] separations allow. The RecyclerView takes the size of the whole drawing and does
 * not scroll; put it in a zooming or scrolling container to move around a large tree.
 */
class BuchheimWalkerLayoutManager(val configuration: BuchheimWalkerConfiguration) : RecyclerView.LayoutManager() {

    private var useMaxSize = false
    /**
     * Set only between attach and detach; graphAdapter reads the adapter through it, so outside
     * that window no graph is seen and measuring falls back to the default.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * When true, every node is measured again at the size of the largest one, so all nodes share
     * one size.
     */
    fun setUseMaxSize(useMaxSize: Boolean) {
        this.useMaxSize = useMaxSize
        requestLayout()
    }

    private val graphAdapter: AbstractGraphAdapter<*, *>?
        get() = recyclerView?.adapter as? AbstractGraphAdapter<*, *>

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        recyclerView = view
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        super.onDetachedFromWindow(view, recycler)
        recyclerView = null
    }

    override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
        super.onAdapterChanged(oldAdapter, newAdapter)
        // A null adapter is allowed and shows nothing; any other adapter must be a graph adapter,
        // and all current child views are removed either way.
        if (newAdapter != null && newAdapter !is AbstractGraphAdapter<*, *>) {
            throw RuntimeException("BuchheimWalkerLayoutManager only works with ${AbstractGraphAdapter::class.simpleName}")
        }
        removeAllViews()
    }

    /**
     * No scrolling on either axis, since onMeasure sizes the RecyclerView to the whole drawing.
     */
    override fun canScrollHorizontally(): Boolean = false

    override fun canScrollVertically(): Boolean = false

    override fun onMeasure(recycler: RecyclerView.Recycler, state: RecyclerView.State, widthSpec: Int, heightSpec: Int) {
        val adapter = graphAdapter
        val graph = adapter?.graph
        // With no graph adapter, no graph, no nodes or no items, the default LayoutManager
        // measuring applies.
        if (adapter == null || graph == null || !graph.hasNodes() || state.itemCount == 0) {
            super.onMeasure(recycler, state, widthSpec, heightSpec)
            return
        }

        // Every position is bound and measured here, not only the visible ones, because no node
        // can be placed before all node sizes are known.
        detachAndScrapAttachedViews(recycler)
        var maxWidth = 0
        var maxHeight = 0
        for (i in 0 until state.itemCount) {
            val child = recycler.getViewForPosition(i)
            addView(child)
            val params = child.layoutParams
            // A positive layout size becomes an exact spec; 0, WRAP_CONTENT or MATCH_PARENT (both
            // negative) become unspecified, so the view takes its own size.
            child.measure(specFor(params?.width ?: 0), specFor(params?.height ?: 0))
            // These node sizes are what run and onLayoutChildren read.
            adapter.getNode(i)?.apply {
                width = child.measuredWidth
                height = child.measuredHeight
            }
            maxWidth = max(maxWidth, child.measuredWidth)
            maxHeight = max(maxHeight, child.measuredHeight)
        }

        // E.g. nodes measured at 80x40 and 120x30 are both measured again at exactly 120x40.
        if (useMaxSize) {
            for (i in 0 until childCount) {
                val child = getChildAt(i) ?: continue
                child.measure(specFor(maxWidth), specFor(maxHeight))
                adapter.getNode(getPosition(child))?.apply {
                    width = child.measuredWidth
                    height = child.measuredHeight
                }
            }
        }

        @Suppress("UNCHECKED_CAST")
        val size = run(graph as Graph<Any?>, paddingLeft.toFloat(), paddingTop.toFloat())
        val (width, height) = size
        setMeasuredDimension(width + paddingLeft + paddingRight, height + paddingTop + paddingBottom)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Each view is measured again at exactly its node's size (a size of 0 gives an unspecified
        // spec) and placed at its node's corner, truncated to whole pixels.
        detachAndScrapAttachedViews(recycler)
        val adapter = graphAdapter ?: return
        for (i in 0 until state.itemCount) {
            val node = adapter.getNode(i) ?: continue
            val child = recycler.getViewForPosition(i)
            addView(child)
            child.measure(specFor(node.width), specFor(node.height))
            val left = node.x.toInt()
            val top = node.y.toInt()
            child.layout(left, top, left + node.width, top + node.height)
        }
    }

    /**
     * Places every node of [graph], shifted by ([shiftX], [shiftY]), and returns the width and
     * height the drawing needs.
     */
    fun <T> run(graph: Graph<T>, shiftX: Float, shiftY: Float): Pair<Int, Int> {
        val nodes = graph.nodes
        if (nodes.isEmpty()) return 0 to 0
        // Maps each node to its tree state for this run only; nothing carries over between runs
        // except the sizes and positions stored in the nodes.
        val data = HashMap<Node<T>, TreeData<T>>()
        // Horizontal layouts spread siblings along the vertical axis and advance levels along the
        // horizontal one; breadth and depthSize below pick the matching node size.
        val horizontal = configuration.orientation == BuchheimWalkerConfiguration.ORIENTATION_LEFT_RIGHT ||
                configuration.orientation == BuchheimWalkerConfiguration.ORIENTATION_RIGHT_LEFT

        // The spanning tree: each node hangs under the first parent that reaches it, so a node
        // with two parents (or a cycle) is still drawn once.
        val roots = mutableListOf<Node<T>>()
        // Breadth-first from the root, so within one root a node hangs at its least depth; nodes
        // already placed, even by an earlier root, are skipped.
        fun attach(root: Node<T>) {
            roots.add(root)
            data[root] = TreeData(root, null, 1, 0)
            val queue = ArrayDeque(listOf(root))
            while (queue.isNotEmpty()) {
                val parent = queue.removeFirst()
                val parentData = data.getValue(parent)
                for (child in graph.successorsOf(parent)) {
                    if (data.containsKey(child)) continue
                    // number is the child's 1-based place among its parent's children, e.g. the
                    // third child found gets 3; leftSibling relies on this.
                    val childData = TreeData(child, parent, parentData.children.size + 1, parentData.depth + 1)
                    data[child] = childData
                    parentData.children.add(child)
                    queue.addLast(child)
                }
            }
        }
        // Nodes without predecessors become roots first, in node order; the second pass roots any
        // node still unplaced, which happens only on a cycle no root reaches, e.g. A→B→A alone
        // makes A a root with B under it.
        nodes.filter { !graph.hasPredecessor(it) }.forEach { attach(it) }
        nodes.forEach { if (!data.containsKey(it)) attach(it) }

        fun breadth(node: Node<T>) = (if (horizontal) node.height else node.width).toFloat()
        fun depthSize(node: Node<T>) = (if (horizontal) node.width else node.height).toFloat()

        // Breadth-axis centres, one tree after the other.
        var offset = 0F
        // E.g. trees 300 and 200 wide with subtreeSeparation 100 occupy 0..300 and 400..600;
        // offset ends at 700 and the breadth extent at 600.
        for (root in roots) {
            firstWalk(root, data, ::breadth)
            // Passing minus the root's prelim puts the root's centre at 0; the rest of the tree
            // comes out relative to it.
            secondWalk(root, -data.getValue(root).prelim, data)
            var low = Float.MAX_VALUE
            var high = -Float.MAX_VALUE
            forEachInTree(root, data) {
                low = min(low, data.getValue(it).center - breadth(it) / 2F)
                high = max(high, data.getValue(it).center + breadth(it) / 2F)
            }
            val move = offset - low
            forEachInTree(root, data) { data.getValue(it).center += move }
            offset += high - low + configuration.subtreeSeparation
        }
        // Drops the separation added after the last tree.
        val breadthExtent = offset - configuration.subtreeSeparation

        // Depth-axis bands: each level is as deep as its deepest node.
        val levelSizes = mutableListOf<Float>()
        // Each level's band is as thick as its thickest node, e.g. levels of 40 and 60 with
        // levelSeparation 100 start at 0 and 140, so the depth extent is 200.
        data.values.forEach {
            while (levelSizes.size <= it.depth) levelSizes.add(0F)
            levelSizes[it.depth] = max(levelSizes[it.depth], depthSize(it.node))
        }
        val levelStarts = FloatArray(levelSizes.size)
        for (level in 1 until levelSizes.size) {
            levelStarts[level] = levelStarts[level - 1] + levelSizes[level - 1] + configuration.levelSeparation
        }
        // Both lists are non-empty, since nodes is non-empty and every node has a depth.
        val depthExtent = levelStarts.last() + levelSizes.last()

        for ((node, d) in data) {
            // start is the node's near edge on the breadth axis; on the depth axis a node smaller
            // than its band sits at the band's start, which the mirrored orientations measure from
            // the far end of the drawing.
            val start = d.center - breadth(node) / 2F
            val levelStart = levelStarts[d.depth]
            when (configuration.orientation) {
                BuchheimWalkerConfiguration.ORIENTATION_BOTTOM_TOP ->
                    node.setPosition(start, depthExtent - levelStart - node.height)
                BuchheimWalkerConfiguration.ORIENTATION_LEFT_RIGHT ->
                    node.setPosition(levelStart, start)
                BuchheimWalkerConfiguration.ORIENTATION_RIGHT_LEFT ->
                    node.setPosition(depthExtent - levelStart - node.width, start)
                else ->
                    node.setPosition(start, levelStart)
            }
            // Applied after the orientation choice so the shift acts on final screen coordinates.
            node.setPosition(node.x + shiftX, node.y + shiftY)
        }

        // The pair is always (width, height), so the two extents swap for horizontal layouts.
        return if (horizontal) {
            depthExtent.toInt() to breadthExtent.toInt()
        } else {
            breadthExtent.toInt() to depthExtent.toInt()
        }
    }

    /**
     * number and depth come from the spanning tree; prelim, mod, change, shift, thread and
     * ancestor are working values of the two walks, and center is the final breadth-axis centre
     * after secondWalk and the per-tree move.
     */
    private class TreeData<T>(val node: Node<T>, val parent: Node<T>?, val number: Int, val depth: Int) {
        val children = mutableListOf<Node<T>>()
        var prelim = 0F
        var mod = 0F
        var change = 0F
        var shift = 0F
        var thread: Node<T>? = null
        var ancestor: Node<T> = node
        var center = 0F
    }

    /**
     * Depth-first with a stack; both callers only take minima and maxima or add a constant, so the
     * visiting order does not matter.
     */
    private inline fun <T> forEachInTree(root: Node<T>, data: Map<Node<T>, TreeData<T>>, action: (Node<T>) -> Unit) {
        val stack = ArrayDeque(listOf(root))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            action(node)
            stack.addAll(data.getValue(node).children)
        }
    }

    /**
     * Null for a root, so roots have no siblings and each tree is walked on its own.
     */
    private fun <T> siblings(v: Node<T>, data: Map<Node<T>, TreeData<T>>): List<Node<T>>? =
        data.getValue(v).parent?.let { data.getValue(it).children }

    private fun <T> leftSibling(v: Node<T>, data: Map<Node<T>, TreeData<T>>): Node<T>? {
        val number = data.getValue(v).number
        // The left sibling of child number n sits at index n-2, e.g. number 3 gives the second
        // child.
        return if (number > 1) siblings(v, data)?.getOrNull(number - 2) else null
    }

    private fun <T> leftmostSibling(v: Node<T>, data: Map<Node<T>, TreeData<T>>): Node<T> =
        siblings(v, data)?.firstOrNull() ?: v

    /**
     * Follows a subtree contour down one level: the first child, or else the thread apportion left
     * on a node whose subtree ends before its neighbour's.
     */
    private fun <T> nextLeft(v: Node<T>, data: Map<Node<T>, TreeData<T>>): Node<T>? =
        data.getValue(v).children.firstOrNull() ?: data.getValue(v).thread

    private fun <T> nextRight(v: Node<T>, data: Map<Node<T>, TreeData<T>>): Node<T>? =
        data.getValue(v).children.lastOrNull() ?: data.getValue(v).thread

    /**
     * Distance between the centres of two neighbours on one level.
     */
    private fun <T> distance(v: Node<T>, w: Node<T>, data: Map<Node<T>, TreeData<T>>, breadth: (Node<T>) -> Float): Float {
        // Parents are compared by identity; e.g. breadths 80 and 120 with siblingSeparation 100
        // give (80+120)/2+100 = 200.
        val separation = if (data.getValue(v).parent === data.getValue(w).parent) configuration.siblingSeparation else configuration.subtreeSeparation
        return (breadth(v) + breadth(w)) / 2F + separation
    }

    /**
     * Post-order pass: preliminary centres relative to the parent, subtrees pushed apart.
     * Recursion depth is the tree depth.
     */
    private fun <T> firstWalk(v: Node<T>, data: Map<Node<T>, TreeData<T>>, breadth: (Node<T>) -> Float) {
        // A leaf goes one distance right of its left sibling, or at 0 without one; a parent first
        // walks and apportions its children from left to right and applies their pending shifts.
        val vData = data.getValue(v)
        val w = leftSibling(v, data)
        if (vData.children.isEmpty()) {
            vData.prelim = if (w != null) data.getValue(w).prelim + distance(w, v, data, breadth) else 0F
        } else {
            // Starts at the first child and is replaced by whatever apportion returns for each
            // child.
            var defaultAncestor = vData.children.first()
            for (child in vData.children) {
                firstWalk(child, data, breadth)
                defaultAncestor = apportion(child, defaultAncestor, data, breadth)
            }
            executeShifts(v, data)
            // E.g. children at 0 and 200 give midpoint 100; with a left sibling at 0 and distance
            // 200 the node gets prelim 200 and mod 100, and secondWalk moves its children by that
            // 100.
            val midpoint = (data.getValue(vData.children.first()).prelim + data.getValue(vData.children.last()).prelim) / 2F
            if (w != null) {
                vData.prelim = data.getValue(w).prelim + distance(w, v, data, breadth)
                vData.mod = vData.prelim - midpoint
            } else {
                vData.prelim = midpoint
            }
        }
    }

    /**
     * Compares, level by level, the right contour of the subtrees left of v with the left contour
     * of v's subtree, and moves v's subtree right wherever the two come closer than distance
     * allows; the s sums add up mods so prelim plus sum gives a place relative to the shared
     * parent.
     */
    private fun <T> apportion(v: Node<T>, defaultAncestor: Node<T>, data: Map<Node<T>, TreeData<T>>, breadth: (Node<T>) -> Float): Node<T> {
        val w = leftSibling(v, data) ?: return defaultAncestor
        var ancestor = defaultAncestor
        // i = inside, o = outside; p = the right contour (v's subtree), m = the left one.
        var vip: Node<T> = v
        var vop: Node<T> = v
        var vim: Node<T> = w
        var vom: Node<T> = leftmostSibling(vip, data)
        var sip = data.getValue(vip).mod
        var sop = data.getValue(vop).mod
        var sim = data.getValue(vim).mod
        var som = data.getValue(vom).mod

        var nextVim = nextRight(vim, data)
        var nextVip = nextLeft(vip, data)
        // Stops when either contour runs out, i.e. at the shallower of the two sides.
        while (nextVim != null && nextVip != null) {
            vim = nextVim
            vip = nextVip
            vom = nextLeft(vom, data) ?: vom
            vop = nextRight(vop, data) ?: vop
            // Marks v as the owner of this right contour, so a later sibling that collides with it
            // can find v through ancestorOf.
            data.getValue(vop).ancestor = v
            // E.g. a left contour node at 100, a right one at 150 and distance 200 give shift
            // 100-150+200 = 150, moving v's subtree to put that node at 300.
            val shift = (data.getValue(vim).prelim + sim) - (data.getValue(vip).prelim + sip) + distance(vim, vip, data, breadth)
            if (shift > 0) {
                moveSubtree(ancestorOf(vim, v, ancestor, data), v, shift, data)
                sip += shift
                sop += shift
            }
            sim += data.getValue(vim).mod
            sip += data.getValue(vip).mod
            som += data.getValue(vom).mod
            sop += data.getValue(vop).mod
            nextVim = nextRight(vim, data)
            nextVip = nextLeft(vip, data)
        }
        // When the left side is deeper, the bottom of v's right contour is threaded on to it, and
        // mod is adjusted so offsets read through the thread stay correct.
        if (nextVim != null && nextRight(vop, data) == null) {
            data.getValue(vop).thread = nextVim
            data.getValue(vop).mod += sim - sop
        }
        // When v's side is deeper, the leftmost contour is threaded on to it instead, and v
        // becomes the default ancestor for the next siblings.
        if (nextVip != null && nextLeft(vom, data) == null) {
            data.getValue(vom).thread = nextVip
            data.getValue(vom).mod += sip - som
            ancestor = v
        }
        return ancestor
    }

    /**
     * Moves wp at once and records how the shift is shared by the siblings between wm and wp; e.g.
     * numbers 1 and 4 with shift 90 give changes of +30 and -30, and executeShifts, with nothing
     * else pending, then moves children 3 and 2 by 60 and 30.
     */
    private fun <T> moveSubtree(wm: Node<T>, wp: Node<T>, shift: Float, data: Map<Node<T>, TreeData<T>>) {
        val wmData = data.getValue(wm)
        val wpData = data.getValue(wp)
        val subtrees = wpData.number - wmData.number
        if (subtrees > 0) {
            wpData.change -= shift / subtrees
            wmData.change += shift / subtrees
        }
        wpData.shift += shift
        wpData.prelim += shift
        wpData.mod += shift
    }

    private fun <T> executeShifts(v: Node<T>, data: Map<Node<T>, TreeData<T>>) {
        var shift = 0F
        var change = 0F
        // Runs right to left so each child picks up the shifts recorded by siblings to its right,
        // plus the running change.
        for (child in data.getValue(v).children.asReversed()) {
            val childData = data.getValue(child)
            childData.prelim += shift
            childData.mod += shift
            change += childData.change
            shift += childData.shift + change
        }
    }

    private fun <T> ancestorOf(vim: Node<T>, v: Node<T>, defaultAncestor: Node<T>, data: Map<Node<T>, TreeData<T>>): Node<T> {
        val ancestor = data.getValue(vim).ancestor
        // Uses the recorded ancestor only when it is a sibling of v, otherwise the default
        // ancestor.
        return if (data.getValue(ancestor).parent === data.getValue(v).parent) ancestor else defaultAncestor
    }

    /**
     * Pre-order pass: final centres from the preliminary ones plus the parents' modifiers.
     */
    private fun <T> secondWalk(v: Node<T>, m: Float, data: Map<Node<T>, TreeData<T>>) {
        val vData = data.getValue(v)
        vData.center = vData.prelim + m
        for (child in vData.children) {
            secondWalk(child, m + vData.mod, data)
        }
    }

    private companion object {
        /**
         * A positive size gives an exact spec; any other size gives an unspecified one, letting
         * the view choose.
         */
        fun specFor(dimension: Int): Int =
            if (dimension > 0) View.MeasureSpec.makeMeasureSpec(dimension, View.MeasureSpec.EXACTLY)
            else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    }
}
