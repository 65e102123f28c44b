/*
 * Gives the result's error message, or an empty string when it has none.
 */
package gr.dorbeno.sfa.main.viewmodels

import gr.dorbeno.sfa.data.Result

internal class MainViewModelCheckForDraftsClosure2(private val res: Result<*>) : () -> String {
    override fun invoke() = res.errorMessage ?: ""
}
