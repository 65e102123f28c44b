/*
 * Builds, when invoked, a save-finished log message with the integer result.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

private class SaveFinishedResultLog(val result: Int): () -> String {
    override fun invoke(): String = "save finished $result"
}
