/*
 * Builds the settings for the "pdf" printer, with the condensed and normal markers and CRLF line
 * endings.
 */
package gr.dorbeno.sfa.printing

import gr.dorbeno.sfa.printing.enums.NewLine

internal object PdfSettingsInitializer : () -> Printer.Settings {
    override fun invoke(): Printer.Settings {
        return Printer.buildSettings("pdf")
                .setCondensed("◄")
                .setNormal("►")
                .setNewLine(NewLine.CRLF)
                .build()
    }
}
