/*
 * Builds, only when invoked, a message naming the table and where clause of a delete.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.data.db.TableInfo

internal class ListRepositoryDeleteRowsClosure3(private val table: TableInfo, private val whereClause: String) :
    () -> String {
    override fun invoke(): String {
        return "deleting from ${table.name} for $whereClause"
    }
}
