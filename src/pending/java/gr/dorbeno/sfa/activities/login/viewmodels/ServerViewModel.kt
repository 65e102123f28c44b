/*
 * Extends CoreViewModel with serverFinished, which receives url, port and extension as strings.
 */
package gr.dorbeno.sfa.activities.login.viewmodels

import gr.dorbeno.sfa.activities.core.CoreViewModel

interface ServerViewModel : CoreViewModel {
	fun serverFinished(url: String, port: String, extension: String)
}
