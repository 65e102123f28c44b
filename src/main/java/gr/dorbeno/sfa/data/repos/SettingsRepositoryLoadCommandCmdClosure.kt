/*
 * Builds an app command from the given file string through CommandFactory as a suspend block
 * taking a scope; a null command passes through.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.commands.CommandFactory
import gr.dorbeno.sfa.commands.appcommands.AppCommand
import kotlinx.coroutines.CoroutineScope

class SettingsRepositoryLoadCommandCmdClosure(private val file: String) : suspend (CoroutineScope) -> AppCommand? {
    override suspend fun invoke(scope: CoroutineScope): AppCommand? = CommandFactory.createCommand(file)
}
