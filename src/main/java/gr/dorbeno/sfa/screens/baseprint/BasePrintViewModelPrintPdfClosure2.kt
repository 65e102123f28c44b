/*
 * Takes no inputs and returns the same settings status text on every call.
 */
package gr.dorbeno.sfa.screens.baseprint

internal object BasePrintViewModelPrintPdfClosure2 : () -> String {
    override fun invoke() = "loaded settings"
}
