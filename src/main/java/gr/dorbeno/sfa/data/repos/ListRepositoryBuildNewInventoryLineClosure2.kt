/*
 * Builds, only when invoked, a log message containing the inventory search query.
 */
package gr.dorbeno.sfa.data.repos

internal class ListRepositoryBuildNewInventoryLineClosure2(private val query: String) : () -> String {
    override fun invoke() = "inventory search query : $query"
}
