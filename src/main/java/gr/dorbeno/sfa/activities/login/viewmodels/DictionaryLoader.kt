/*
 * Loads the dictionary through the repository, posting progress from zero, then posting -1 on
 * error or refreshing the shown screen on success.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.activities.login.commands.LoginScreenCommand

internal suspend fun LoginViewModel.loadDictionary() {

	command.postValue(LoginScreenCommand.UpdateDictionaryProgress(0))

	val result = repo.loadDictionary(DictionaryProgressCallback(this))

	if (result.hasError) {
		command.postValue(LoginScreenCommand.UpdateDictionaryProgress(-1))
	} else {
		updateShownScreen()
	}
}
