/*
 * Pauses 100 ms, runs the login, then switches the loading state off.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import kotlinx.coroutines.delay

internal suspend fun LoginViewModel.loginInBackground(userName: String?, password: String?) {

	delay(100)

	doLogin(userName, password, true)

	setLoading(false)
}
