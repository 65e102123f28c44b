package gr.dorbeno.sfa.screens.document.activities

import gr.dorbeno.sfa.screens.base.ScreenCommand

/**
 * A lazy string for the command
 */
internal class DocumentScreenExecuteCommandClosure6(private val command: ScreenCommand) : () -> String {
    /**
     * The string is built only when invoked, so the cost of toString is paid only if the text is
     * used.
     */
    override fun invoke() = command.toString()
}
