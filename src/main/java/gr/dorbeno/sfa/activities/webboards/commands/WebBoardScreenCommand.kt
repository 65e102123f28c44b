/*
 * Screen commands for the web board: clear the report or finish the screen.
 */
package gr.dorbeno.sfa.activities.webboards.commands

import gr.dorbeno.sfa.screens.base.ScreenCommand

sealed class WebBoardScreenCommand : ScreenCommand() {

    object ClearReport: WebBoardScreenCommand()

    object Finish: WebBoardScreenCommand()

}
