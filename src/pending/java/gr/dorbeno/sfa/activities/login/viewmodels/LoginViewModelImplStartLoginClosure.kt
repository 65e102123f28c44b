/*
 * Runs the login attempt inside a coroutine scope. It first hides the keyboard and checks that
 * both fields are filled. It then picks one of three paths: an offline jump to the main screen, a
 * registration dialog, or a background login. All screen feedback goes through the view model's
 * LiveData, using postValue, which may be called from any thread.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.activities.login.commands.LoginScreenCommand
import gr.dorbeno.sfa.data.api.entities.DeviceStatus
import gr.dorbeno.sfa.screens.base.ScreenCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LoginViewModelImplStartLoginClosure(
	val viewModel: LoginViewModelImpl,
	val username: String?,
	val password: String?
) : suspend CoroutineScope.() -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		viewModel.command.postValue(ScreenCommand.HideKeyboard)
		delay(150L)

		// A null, empty or whitespace-only username or password reports the error and ends here.
		if (username.isNullOrBlank() || password.isNullOrBlank()) {
			viewModel.reportError(viewModel.getString(R.string.error_login_fields_not_filled))
			return
		}

		val newRegistrationStatus = viewModel.repo.deviceRegistrationStatus
		// Both values must match the stored last user and password exactly, so any difference in
		// case or spacing fails the match.
		val isLastUser = username == viewModel.repo.lastUser && password == viewModel.repo.lastPassword

		// Offline login only for the last user with existing configuration on a registered device
		if (isLastUser && viewModel.repo.hasConfigurationFiles() && newRegistrationStatus == DeviceStatus.REGISTERED) {
			viewModel.command.postValue(LoginScreenCommand.StartMain())
			return
		}

		if (newRegistrationStatus == DeviceStatus.UNREGISTERED) {
			// A null device model is sent as an empty string.
			viewModel.command.postValue(LoginScreenCommand.ShowRegistrationDialog(SFA.getModel() ?: "", username, password))
			return
		}

		viewModel.loading.postValue(true)
		// The loading flag is posted before the IO work is launched, and this closure is handed on
		// so the IO step can use the same view model and credentials.
		scope.launch(viewModel.dispatchers.IO, block = LoginViewModelImplStartLoginClosure1x1(this))
	}
}
