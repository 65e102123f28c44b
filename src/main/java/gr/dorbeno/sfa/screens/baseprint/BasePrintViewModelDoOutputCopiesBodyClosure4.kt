/*
 * Returns the fixed separator text that marks the detail section.
 */
package gr.dorbeno.sfa.screens.baseprint

internal object BasePrintViewModelDoOutputCopiesBodyClosure4 : () -> String {
    override fun invoke(): String {
        return "--------Detail-----------"
    }
}
