/*
 * Groups a table, its key column, query text and variables, empty by default.
 */
package gr.dorbeno.sfa.data.db

data class QueryInfo(
    val table: String,
    val keyColumn: String,
    val query: String,
    val variables: List<String> = emptyList()
)
