/*
 * Holds the root entities of the schema forest and answers name lookups across all of them.
 */
package gr.dorbeno.sfa.sync.schema

import gr.dorbeno.sfa.sync.schema.custom.CustomSchemaTableNode

class SchemaTree {

    /**
     * Public and mutable; SchemaHandler prunes it in place when filtering.
     */
    val entities: MutableList<SchemaTableNode> = ArrayList<SchemaTableNode>()

    fun addRootEntity(tableNode: SchemaTableNode): SchemaTableNode {
        entities.add(tableNode)
        return tableNode
    }

    fun addCustomEntity(tableNode: CustomSchemaTableNode): SchemaTableNode {
        entities.add(tableNode)
        return tableNode
    }

    /**
     * Returns the topmost ancestor, not the direct parent: ActivityMeasurements gives Activities,
     * and a root returns itself.
     */
    fun getParentOfEntity(entityName: String): SchemaTableNode? {
        var node = getEntityByName(entityName)
        if (node != null) {
            while (node?.parentNode != null) {
                node = node.parentNode
            }
            return node
        }
        return null
    }

    /**
     * Case-sensitive; each root is checked, then its descendants, before the search moves on to
     * the next root.
     */
    fun getEntityByName(entityName: String): SchemaTableNode? {
        for (root in entities) {
            if (root.tableName.equals(entityName)) {
                return root
            }
            val found = root.findChildRecursive(entityName)
            if (found != null) {
                return found
            }
        }
        return null
    }
}
