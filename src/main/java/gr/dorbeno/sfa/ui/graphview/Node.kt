package gr.dorbeno.sfa.ui.graphview

/**
 * One node of a [Graph], carrying the caller's [data]. The layout managers write its size
 * (measured from its view) and its position (top-left corner, in pixels). Nodes are compared by
 * identity, so two nodes with equal data stay two nodes.
 */
class Node<T>(val data: T) {
    var x: Float = 0F
    var y: Float = 0F
    var width: Int = 0
    var height: Int = 0

    val position: VectorF
        get() = VectorF(x, y)

    fun setPosition(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    override fun toString(): String = "Node(data=$data, x=$x, y=$y, width=$width, height=$height)"
}
