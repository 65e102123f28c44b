/*
 * Formats one detail key and value as "key : value" each time it is invoked.
 */
package gr.dorbeno.sfa.screens.baseprint

internal class BasePrintViewModelDoOutputCopiesBodyClosure5x1(private val key: String, private val value: String) : () -> String {
    override fun invoke(): String {
        return "$key : $value"
    }
}
