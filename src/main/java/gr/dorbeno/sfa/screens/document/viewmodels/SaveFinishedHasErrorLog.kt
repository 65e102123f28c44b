/*
 * Builds, when invoked, a save-finished log message with the error flag.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

private class SaveFinishedHasErrorLog(val hasError: Boolean): () -> String {
    override fun invoke(): String = "save finished $hasError"
}
