/*
 * Shift-screen commands; the Dismiss command carries a success flag.
 */
package gr.dorbeno.sfa.activities.shifts.commands

import gr.dorbeno.sfa.screens.base.ScreenCommand

class ShiftScreenCommand : ScreenCommand() {

    data class Dismiss(
            val success: Boolean
    ) : ScreenCommand()
}
