/*
 * Relays each dictionary loading progress value reported by the repository to the login screen as
 * a progress command.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.activities.login.commands.LoginScreenCommand

internal class DictionaryProgressCallback(private val viewModel: LoginViewModel) : (Int) -> Unit {

	override fun invoke(progress: Int) {

		viewModel.command.postValue(LoginScreenCommand.UpdateDictionaryProgress(progress))
	}
}
