/*
 * Lazily builds a log message pairing a version download state with a screen command, formatted
 * when invoked.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.service.version.DownloadVersionState

internal class VersionUpdateMessage(
	private val state: DownloadVersionState,
	private val screenCommand: ScreenCommand
) : () -> String {

	override fun invoke() = "New version state $state -> $screenCommand"
}
