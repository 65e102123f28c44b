/*
 * Lazily builds a log message pairing an upload customization state with a progress screen
 * command, formatted only when invoked.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.activities.login.commands.LoginScreenCommand
import gr.dorbeno.sfa.service.customization.upload.UploadCustomizationState

internal class UploadUpdateMessage(
	private val state: UploadCustomizationState,
	private val screenCommand: LoginScreenCommand.UpdateProgress
) : () -> String {

	override fun invoke() = "New upload update $state -> ${screenCommand}"
}
