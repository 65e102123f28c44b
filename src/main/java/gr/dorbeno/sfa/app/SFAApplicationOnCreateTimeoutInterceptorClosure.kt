/*
 * Supplies the preference's server timeout value each time it is called.
 */
package gr.dorbeno.sfa.app

import gr.dorbeno.sfa.data.prefs.AppPreferences

internal class SFAApplicationOnCreateTimeoutInterceptorClosure(private val preferences: AppPreferences) : () -> String {
    override fun invoke()= preferences.serverTimeout
}
