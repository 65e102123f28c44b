/*
 * Wraps the repository's database export as a no-argument suspend function; invoking it runs the
 * export and returns its Result.
 */
package gr.dorbeno.sfa.activities.settings.viewmodels

import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.repos.SettingsRepository

// Bound reference to SettingsRepository.exportDatabase
internal class SettingsViewModelExportDbClosure(private val repository: SettingsRepository) :
    suspend () -> Result<Unit> {
    override suspend fun invoke(): Result<Unit> = repository.exportDatabase()
}
