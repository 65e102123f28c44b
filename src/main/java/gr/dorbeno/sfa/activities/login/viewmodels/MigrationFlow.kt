/*
 * Starts the repository migration, posting progress from zero, then posting -1 on a failed result
 * or refreshing the shown screen on success.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.activities.login.commands.LoginScreenCommand

internal suspend fun LoginViewModel.startMigrationFlow() {

	command.postValue(LoginScreenCommand.UpdateMigrationProgress(0))

	val result = repo.startMigration(MigrationProgressCallback(this))

	if (result.hasError) {

		command.postValue(LoginScreenCommand.UpdateMigrationProgress(-1))

	} else {

		updateShownScreen()
	}
}
