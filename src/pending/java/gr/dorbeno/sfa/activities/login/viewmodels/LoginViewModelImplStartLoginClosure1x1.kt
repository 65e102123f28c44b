/*
 * Coroutine body that waits 100 ms, runs doLogin with the username and password held by the
 * wrapping closure, and then clears the view model's loading flag.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class LoginViewModelImplStartLoginClosure1x1(
    private val startLogin: LoginViewModelImplStartLoginClosure
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // short pause before logging in
        delay(100)
        startLogin.viewModel.doLogin(startLogin.username, startLogin.password)
        startLogin.viewModel.loading.postValue(false)
    }
}
