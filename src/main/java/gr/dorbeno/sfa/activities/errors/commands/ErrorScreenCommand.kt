/*
 * Commands for the errors screen: open one error's details by id, or show a short message.
 */
package gr.dorbeno.sfa.activities.errors.commands

import gr.dorbeno.sfa.screens.base.ScreenCommand
import java.util.UUID

sealed class ErrorScreenCommand : ScreenCommand() {
	data class DisplayError(val id: UUID) : ErrorScreenCommand()
	data class ShowMessage(val message: String) : ErrorScreenCommand()
}
