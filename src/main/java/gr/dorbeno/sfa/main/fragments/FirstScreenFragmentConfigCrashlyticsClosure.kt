package gr.dorbeno.sfa.main.fragments

import com.google.firebase.crashlytics.FirebaseCrashlytics
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.utils.appparams.AppParams
import gr.dorbeno.sfa.utils.async.AsyncUtils

/**
 * Adds custom key-value pairs to firebase crashlytics. Supported keys:
 * 1) company_name: the company's name
 * 2) company_tin: the company's tin
 * 3) user_username: the last user that logged in
 */
class FirstScreenFragmentConfigCrashlyticsClosure internal constructor() : AsyncUtils.BackgroundListener() {
    /**
     * Runs off the main thread, so the settings and app parameter reads happen in the background;
     * each key is overwritten on every run with the current values.
     */
    override fun onRunInBackground() {
        FirebaseCrashlytics.getInstance().setCustomKey("company_name", SFAApplication.settings.companyName)
        FirebaseCrashlytics.getInstance().setCustomKey("company_tin", AppParams.getInstance().companyTIN)
        FirebaseCrashlytics.getInstance().setCustomKey("user_username", SFAApplication.settings.lastUser)
    }
}
