/*
 * When invoked in a coroutine, builds the main screen's command from its vwd path through
 * CommandFactory and returns it untyped.
 */
package gr.dorbeno.sfa.activities.main.viewmodels

import gr.dorbeno.sfa.commands.CommandFactory
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelLoadCommandCommandClosure : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        CommandFactory.createCommand("anew/main_screen/main_screen.vwd")
}
