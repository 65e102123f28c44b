package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.commands.CommandFactory
import kotlinx.coroutines.CoroutineScope

class SettingsRepositoryLoadCommandCmdClosure(private val file: String) {
    /**
     * The file string is passed as is; the factory decides how to parse it.
     */
    suspend operator fun invoke(scope: CoroutineScope) = CommandFactory.createCommand(file)
}
