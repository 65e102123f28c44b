/*
 * Extends CoreViewModel with a single no-argument permissionFinished callback.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.activities.core.CoreViewModel

interface PermissionViewModel : CoreViewModel {
	fun permissionFinished()
}
