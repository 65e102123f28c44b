/*
 * Supplies the message text followed directly by the PDF path.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

internal class DoSignPdfMessage(private val msg: String, private val pdfPathStr: String) :
    () -> String {
    override fun invoke() = "$msg$pdfPathStr"
}
