/*
 * Login contract: starting a login from entered credentials, or automatically.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.activities.core.CoreViewModel

interface CredentialsViewModel: CoreViewModel {
    fun startLogin(userName: String, password: String)
    fun autoLogin()
}
