/*
 * Builds, when invoked, a save-finished message with the numbering id, possibly null.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

private class SaveFinishedNumberingIdLog(val numberingId: String?): () -> String {
    override fun invoke(): String = "save finished $numberingId"
}
