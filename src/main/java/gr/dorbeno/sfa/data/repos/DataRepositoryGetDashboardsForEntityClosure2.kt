/*
 * Returns the captured query string unchanged each time it is invoked.
 */
package gr.dorbeno.sfa.data.repos

internal class DataRepositoryGetDashboardsForEntityClosure2(private val query: String) : () -> String {
    override fun invoke(): String = query
}
