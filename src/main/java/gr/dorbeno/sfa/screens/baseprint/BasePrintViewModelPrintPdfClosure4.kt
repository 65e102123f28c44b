/*
 * Takes no inputs and returns the same printing status text on every call.
 */
package gr.dorbeno.sfa.screens.baseprint

internal object BasePrintViewModelPrintPdfClosure4 : () -> String {
    override fun invoke(): String = "system printing"
}
