/*
 * Takes no inputs and returns the same validation status text on every call.
 */
package gr.dorbeno.sfa.screens.baseprint

internal object BasePrintViewModelPrintPdfClosure3 : () -> String {
    override fun invoke(): String = "validation finished"
}
