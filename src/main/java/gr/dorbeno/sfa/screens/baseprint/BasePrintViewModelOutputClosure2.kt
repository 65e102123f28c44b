/*
 * Adds a fixed header label in front of the query each time it is invoked.
 */
package gr.dorbeno.sfa.screens.baseprint

internal class BasePrintViewModelOutputClosure2(private val query: String) : () -> String {
    override fun invoke(): String = "Header query: $query"
}
