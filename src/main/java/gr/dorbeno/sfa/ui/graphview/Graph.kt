package gr.dorbeno.sfa.ui.graphview

/**
 * A directed graph of [Node]s. Nodes keep the order in which they were added, which is also the
 * adapter position of their views.
 */
class Graph<T> {
    private val _nodes = mutableListOf<Node<T>>()
    private val _edges = mutableListOf<Edge<T>>()
    // Keyed by any node, so a caller holding only a Graph<*> can still ask about its nodes.
    private val successors = HashMap<Node<*>, MutableList<Node<T>>>()
    private val predecessors = HashMap<Node<*>, MutableList<Node<T>>>()

    val nodes: List<Node<T>>
        get() = _nodes

    val edges: List<Edge<T>>
        get() = _edges

    fun getNodeCount(): Int = _nodes.size

    fun hasNodes(): Boolean = _nodes.isNotEmpty()

    fun getNodeAtPosition(position: Int): Node<T>? = _nodes.getOrNull(position)

    fun indexOf(node: Node<T>): Int = _nodes.indexOf(node)

    /**
     * Adds the node unless it is already in the graph.
     */
    fun addNode(node: Node<T>) {
        if (!successors.containsKey(node)) {
            _nodes.add(node)
            successors[node] = mutableListOf()
            predecessors[node] = mutableListOf()
        }
    }

    fun addNodes(vararg nodes: Node<T>) = nodes.forEach { addNode(it) }

    /**
     * Connects [source] to [destination], adding either node that is not in the graph yet.
     */
    fun addEdge(source: Node<T>, destination: Node<T>): Edge<T> {
        addNode(source)
        addNode(destination)
        val edge = Edge(source, destination)
        _edges.add(edge)
        successors.getValue(source).add(destination)
        predecessors.getValue(destination).add(source)
        return edge
    }

    fun successorsOf(node: Node<*>): List<Node<T>> = successors[node] ?: emptyList()

    fun predecessorsOf(node: Node<*>): List<Node<T>> = predecessors[node] ?: emptyList()

    fun hasSuccessor(node: Node<*>): Boolean = successorsOf(node).isNotEmpty()

    fun hasPredecessor(node: Node<*>): Boolean = predecessorsOf(node).isNotEmpty()
}
