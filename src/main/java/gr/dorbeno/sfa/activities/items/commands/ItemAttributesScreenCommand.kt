/*
 * Screen commands for item attributes; Dismiss carries a success flag.
 */
package gr.dorbeno.sfa.activities.items.commands

import gr.dorbeno.sfa.screens.base.ScreenCommand

class ItemAttributesScreenCommand : ScreenCommand() {
    data class Dismiss(val success: Boolean) : ScreenCommand()
}
