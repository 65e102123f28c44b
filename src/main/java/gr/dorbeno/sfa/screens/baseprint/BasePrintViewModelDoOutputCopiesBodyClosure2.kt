/*
 * Returns the fixed separator text that marks the header section.
 */
package gr.dorbeno.sfa.screens.baseprint

internal object BasePrintViewModelDoOutputCopiesBodyClosure2 : () -> String {
    override fun invoke(): String {
        return "--------Header-----------"
    }
}
