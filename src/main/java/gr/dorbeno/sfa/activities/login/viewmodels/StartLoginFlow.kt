/*
 * Hides the keyboard, checks the credentials, then picks a path: the main screen for the last-used
 * credentials on a registered device without a pending login, registration for an unregistered
 * device, otherwise a background login.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.activities.login.commands.LoginScreenCommand
import gr.dorbeno.sfa.data.api.entities.DeviceStatus
import gr.dorbeno.sfa.screens.base.ScreenCommand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.startLoginFlow(

	viewModel: LoginViewModel,
	userName: String?,
	password: String?
) {

	viewModel.command.postValue(ScreenCommand.HideKeyboard)

	// Waits 150 ms after posting the hide-keyboard command, before posting anything else.
	delay(150)

	// Null, empty or whitespace-only fields stop here with a warning.
	if (userName.isNullOrBlank() || password.isNullOrBlank()) {

		viewModel.showWarning("Παρακαλώ συμπληρώστε τον κωδικό και το όνομα χρήστη")

	} else {

		val deviceRegistrationStatus = viewModel.repo.deviceRegistrationStatus

		if (userName == viewModel.repo.lastUser
			&& password == viewModel.repo.lastPassword
			&& !viewModel.repo.needsToLogin
			&& deviceRegistrationStatus == DeviceStatus.REGISTERED) {

			//=== same credentials as the last login on a registered device: go straight to main ===
			viewModel.command.postValue(LoginScreenCommand.StartMain)

		} else if (deviceRegistrationStatus == DeviceStatus.UNREGISTERED) {

			val deviceModel = viewModel.repo.deviceModel ?: ""
			viewModel.command.postValue(LoginScreenCommand.ShowRegistrationDialog(deviceModel, userName, password))

		} else {

			viewModel.setLoading(true)

			// The login runs as a child coroutine of this scope, so this function returns without
			// waiting for it.
			launch(Dispatchers.IO) {

				viewModel.loginInBackground(userName, password)
			}
		}
	}
}
