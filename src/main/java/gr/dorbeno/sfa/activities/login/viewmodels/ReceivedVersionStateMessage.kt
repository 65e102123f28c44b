/*
 * Lazily builds a log message for a received version download state.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.service.version.DownloadVersionState

internal class ReceivedVersionStateMessage(val state: DownloadVersionState) : () -> String {

	override fun invoke() = "received $state"
}
