package gr.dorbeno.sfa.ui.graphview

/**
 * A directed connection from [source] to [destination].
 */
data class Edge<T>(val source: Node<T>, val destination: Node<T>)
