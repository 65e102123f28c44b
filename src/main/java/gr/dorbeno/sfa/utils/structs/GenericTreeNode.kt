/*
 * Tree node holding a value, its parent, depth and marked flag, plus expand and visibility state
 * for a collapsible tree. The public constructors make visible roots at level 0. addChild builds
 * each child one level deeper through the private constructor. getNode searches depth-first by
 * data equality. Expanding or collapsing a node recomputes visibility for it and its whole
 * subtree.
 */
package gr.dorbeno.sfa.utils.structs

class GenericTreeNode<T> {
    val data: T
    val parent: GenericTreeNode<T>?
    val isMarked: Boolean
    var isExpanded: Boolean = false
        private set
    val childNodes: MutableList<GenericTreeNode<T>> = ArrayList()
    val level: Int
    var isVisible: Boolean = false
        private set

    constructor(nodeData: T) {
        level = 0
        data = nodeData
        parent = null
        isMarked = false
        isVisible = true
    }

    private constructor(nodeData: T, level: Int, parent: GenericTreeNode<T>, isMarked: Boolean) {
        this.level = level
        data = nodeData
        this.parent = parent
        this.isMarked = isMarked
        // parent is non-null here, so a new child always starts hidden until its parent is
        // expanded.
        isVisible = parent == null
    }

    constructor(nodeData: T, isMarked: Boolean) {
        level = 0
        data = nodeData
        parent = null
        this.isMarked = isMarked
        isVisible = true
    }

    /**
     * True when no child has children of its own, including when there are no children.
     */
    fun getChildrenAreLeaves(): Boolean{
        return childNodes.none { child -> child.childNodes.isNotEmpty() }
    }

    fun isLeaf(): Boolean {
        return childNodes.size == 0
    }

    fun addChild(newData: T, isMarked: Boolean): GenericTreeNode<T> {
        val child = GenericTreeNode(newData, level + 1, this, isMarked)
        childNodes.add(child)
        return child

    }

    fun getNode(node: T): GenericTreeNode<T>? {
        return if (this.data == node) {
            return this
        } else
            getChildNode(node)

    }

    private fun getChildNode(node: T): GenericTreeNode<T>? {
        for (childNode in childNodes) {
            if (childNode.data == node)
                return childNode
            else {
                // A child's whole subtree is searched before its next sibling, so the first match
                // in that order wins.
                val found = childNode.getChildNode(node)
                if (found != null)
                    return found
            }
        }
        return null
    }


    fun setExpanded(expanded: Boolean) {
        this.isExpanded = expanded
        updateVisibility()
    }

    fun toggleExpanded() {
        setExpanded(!isExpanded)
    }

    private fun updateVisibility() {
        // A node is visible only when its parent is both expanded and visible, so collapsing any
        // ancestor hides every descendant.
        isVisible = (parent == null || parent.isExpanded) && (parent == null || parent.isVisible)
        for (child in childNodes) {
            child.updateVisibility()
        }
    }
}
