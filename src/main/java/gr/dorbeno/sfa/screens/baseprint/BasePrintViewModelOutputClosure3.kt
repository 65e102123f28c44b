/*
 * Adds a fixed details label in front of the query each time it is invoked.
 */
package gr.dorbeno.sfa.screens.baseprint

internal class BasePrintViewModelOutputClosure3(private val query: String) : () -> String {
    override fun invoke(): String = "details query: $query"
}
