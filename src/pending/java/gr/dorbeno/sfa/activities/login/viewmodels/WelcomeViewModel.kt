/*
 * Extends CoreViewModel with a single no-argument welcomeFinished callback.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.activities.core.CoreViewModel

interface WelcomeViewModel : CoreViewModel {
	fun welcomeFinished()
}
