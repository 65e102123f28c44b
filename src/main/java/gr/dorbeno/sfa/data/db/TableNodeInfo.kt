/*
 * Wraps a TableInfo with a mutable list of child nodes, forming a tree.
 */
package gr.dorbeno.sfa.data.db

data class TableNodeInfo(
    val table: TableInfo,
    val children: MutableList<TableNodeInfo> = mutableListOf()
)
