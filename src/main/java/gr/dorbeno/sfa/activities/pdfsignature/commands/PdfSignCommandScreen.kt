/*
 * Commands for the PDF signing screen: close the dialog, clear the canvas, show a toast, or upload
 * to related documents.
 */
package gr.dorbeno.sfa.activities.pdfsignature.commands

import gr.dorbeno.sfa.screens.base.ScreenCommand

class PdfSignCommandScreen : ScreenCommand() {
    object CloseDialog : ScreenCommand()
    object ClearCanvas : ScreenCommand()
    data class ShowToast(val msg: String) : ScreenCommand()
    /**
     * Carries the chosen option, the final PDF path and the related-document ID.
     */
    data class UploadToRelatedDocs(
        val optionID: Int,
        val finalPDFPath: String,
        val relDocID: String,
        val loadedFromRelDocs: Boolean,
    ) : ScreenCommand()
}
