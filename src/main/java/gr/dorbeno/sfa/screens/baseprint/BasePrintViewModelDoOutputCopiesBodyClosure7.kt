/*
 * Takes no inputs and returns the same status text on every call.
 */
package gr.dorbeno.sfa.screens.baseprint

internal object BasePrintViewModelDoOutputCopiesBodyClosure7 : () -> String {
    override fun invoke(): String = "Printing"
}
