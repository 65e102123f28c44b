/*
 * Commands for the PDF catalogue screen. Only MoveBack and ConfirmExit extend this sealed class,
 * while SelectFile, GetQuantity and Exit extend ScreenCommand directly.
 */
package gr.dorbeno.sfa.activities.pdf_catalogue.commands

import gr.dorbeno.sfa.screens.base.ScreenCommand
import java.io.File

sealed class PDFCatalogueCommand : ScreenCommand() {
    data class SelectFile(val files: List<File>): ScreenCommand()
    data class GetQuantity(val title: String, val decimals: Int): ScreenCommand()
    data class Exit(val success: Boolean): ScreenCommand()
    object MoveBack: PDFCatalogueCommand()
    object ConfirmExit: PDFCatalogueCommand()
}
