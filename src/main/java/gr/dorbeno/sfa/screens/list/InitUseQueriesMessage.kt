/*
 * Builds a log message lazily, listing the queries one per line after the prefix.
 */
package gr.dorbeno.sfa.screens.list

internal class InitUseQueriesMessage(private val queries: List<*>) : () -> String {
    override fun invoke() = "Initializing use queries:" + queries.joinToString(separator = "\n")
}
