/*
 * Wraps SettingsRepository.createDatabase as a suspend () -> Result<Unit> value and returns its
 * Result unchanged.
 */
package gr.dorbeno.sfa.activities.settings.viewmodels

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.repos.SettingsRepository

internal class SettingsViewModelImplCreateDBClosure(private val settingsRepository: SettingsRepository) : suspend () -> Result<Unit> {
	override suspend fun invoke(): Result<Unit> = settingsRepository.createDatabase()
}
