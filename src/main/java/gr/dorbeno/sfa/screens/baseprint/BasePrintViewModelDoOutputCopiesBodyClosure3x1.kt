/*
 * Formats one header key and value as "key : value" when invoked.
 */
package gr.dorbeno.sfa.screens.baseprint

internal class BasePrintViewModelDoOutputCopiesBodyClosure3x1(private val key: String, private val value: String) : () -> String {
    override fun invoke(): String = "$key : $value"
}
