/*
 * Wraps a context action so that invoking it builds a command from that action's command and
 * params through CommandFactory.
 */
package gr.dorbeno.sfa.screens.document.viewmodels

import gr.dorbeno.sfa.commands.CommandFactory
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction

internal class ExecuteForResultCommand(private val action: ContextAction) {
    operator fun invoke() = CommandFactory.createCommand(action.command, action.params)
}
