/*
 * Returns the results' error message, or an empty string if it is null.
 */
package gr.dorbeno.sfa.main.viewmodels

import gr.dorbeno.sfa.data.Result

internal class MainViewModelShowDraftsClosure1x1(private val results: Result<*>) : () -> String {
    override fun invoke() = results.errorMessage ?: ""
}
