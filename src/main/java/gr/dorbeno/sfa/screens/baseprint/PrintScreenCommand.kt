/*
 * Defines the two print commands a screen can receive: ask how many copies to print for a layout
 * with its data, or print a PDF file.
 */
package gr.dorbeno.sfa.screens.baseprint

import gr.dorbeno.sfa.screens.base.ScreenCommand
import java.io.File

@Suppress("LongParameterList", "MagicNumber")
open class PrintScreenCommand : ScreenCommand() {
    data class ShowCopiesDialog(val layout: String, val header: Map<String, String>, val details: List<Map<String, String>>) : PrintScreenCommand()
    data class PrintSystemPdf(val pdf: File) : PrintScreenCommand()
}
