/*
 * Builds a description text for an execute command only when invoked, from its cmd, data, resultId
 * and params.
 */
package gr.dorbeno.sfa.screens.document.activities

import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand

/**
 * A lazy string that produces information about the execute command
 */
internal class DocumentScreenExecuteCommandClosure2(private val command: ScreenCommand) : () -> String {
    override fun invoke(): String {
        // Throws ClassCastException when the wrapped command is any other ScreenCommand subtype.
        val executeCommand = command as DocumentScreenCommand.ExecuteCommand
        return "order submit execute ${executeCommand.cmd} ${executeCommand.data} ${executeCommand.resultId} ${executeCommand.params}"
    }
}
