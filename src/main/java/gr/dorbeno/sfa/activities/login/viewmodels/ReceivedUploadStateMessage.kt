/*
 * Lazily builds a log message for a received upload customization state, when invoked.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.service.customization.upload.UploadCustomizationState

internal class ReceivedUploadStateMessage(val state: UploadCustomizationState) : () -> String {

	override fun invoke() = "received $state"
}
