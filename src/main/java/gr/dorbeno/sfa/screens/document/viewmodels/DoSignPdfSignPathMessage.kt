/*
 * Supplies a message reporting the generated signature path when invoked.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

internal class DoSignPdfSignPathMessage(private val signPathStr: String) : () -> String {
    override fun invoke() = "Generated sign path = $signPathStr"
}
