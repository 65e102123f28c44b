/*
 * A node in the schema forest: it names a table, its key and the fields linking it to its parent,
 * and holds ordered children whose back-references addChild sets.
 */
package gr.dorbeno.sfa.sync.schema

open class SchemaTableNode @JvmOverloads constructor(
    @JvmField val tableName: String,
    @JvmField val tableKey: String?,
    @JvmField val foreignField: String? = null,
    @JvmField val ownField: String? = null,
    @JvmField val jsonFieldName: String? = null,
    @JvmField val isEntity: Boolean = false
) {

    private val childNodes: MutableList<SchemaTableNode> = ArrayList<SchemaTableNode>()
    /**
     * Only addChild assigns this, so a node added under two parents keeps the last one.
     */
    var parentNode: SchemaTableNode? = null
        private set

    fun addChild(node: SchemaTableNode): SchemaTableNode {
        childNodes.add(node)
        node.parentNode = this
        return node
    }

    val childEntities: List<SchemaTableNode>
        get() = childNodes

    /**
     * Depth-first, pre-order search of descendants only, never this node itself; when a name
     * repeats, the first match wins.
     */
    fun findChildRecursive(entityName: String): SchemaTableNode? {
        if (childNodes.size == 0) {
            return null
        }
        for (child in childNodes) {
            if (child.tableName == entityName) {
                return child
            }
            val found = child.findChildRecursive(entityName)
            if (found != null) {
                return found
            }
        }
        return null
    }
}
