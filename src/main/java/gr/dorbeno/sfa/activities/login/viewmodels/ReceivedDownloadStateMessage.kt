/*
 * Lazily builds a log message for a received download customization state, formatted only when
 * invoked.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.service.customization.download.DownloadCustomizationState

internal class ReceivedDownloadStateMessage(val state: DownloadCustomizationState) : () -> String {

	override fun invoke() = "received $state"
}
