package gr.dorbeno.sfa.main.commands

import gr.dorbeno.sfa.screens.base.ScreenCommand

/**
 * Sealed, so a when over main screen commands can cover every case without an else branch.
 */
sealed class MainScreenCommand : ScreenCommand() {
    /**
     * Instructs main screen to refresh any app widgets that exist
     */
    object RefreshWidgets : MainScreenCommand()
}
