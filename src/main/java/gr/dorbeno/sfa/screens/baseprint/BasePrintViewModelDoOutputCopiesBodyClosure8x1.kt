/*
 * Wraps an already built string so it can be passed where a text-producing function is needed.
 */
package gr.dorbeno.sfa.screens.baseprint

internal class BasePrintViewModelDoOutputCopiesBodyClosure8x1(private val text: String) : () -> String {
    override fun invoke(): String = text
}
