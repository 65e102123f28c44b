/*
 * Lazily builds a log message describing a customization check result, formatted only when
 * invoked.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.data.repos.entities.CustomizationCheckResult

internal class CustomizationResultMessage(private val result: CustomizationCheckResult) : () -> String {

	override fun invoke() = "Check custom version result $result"
}
