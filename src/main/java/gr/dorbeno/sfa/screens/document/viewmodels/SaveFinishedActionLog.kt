/*
 * Builds, when invoked, a save-finished log message with the action, possibly null.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction

private class SaveFinishedActionLog(val action: ContextAction?): () -> String {
    override fun invoke(): String  = "save finished $action"
}
