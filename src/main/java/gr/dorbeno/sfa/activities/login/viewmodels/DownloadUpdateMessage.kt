/*
 * Lazily builds a log message pairing a download customization state with a progress screen
 * command, formatted only when invoked.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.activities.login.commands.LoginScreenCommand
import gr.dorbeno.sfa.service.customization.download.DownloadCustomizationState

internal class DownloadUpdateMessage(
	private val state: DownloadCustomizationState,
	private val screenCommand: LoginScreenCommand.UpdateProgress
) : () -> String {

	override fun invoke() = "New download update $state -> ${screenCommand}"
}
