/*
 * Returns preferences.serverUrl, read anew on each invoke rather than captured once.
 */
package gr.dorbeno.sfa.main

import gr.dorbeno.sfa.data.prefs.AppPreferences

internal class SFAApplicationOnCreateHostInterceptorClosure(private val preferences: AppPreferences) : Function0<String> {

    override fun invoke(): String {
        return preferences.serverUrl
    }
}
