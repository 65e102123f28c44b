/*
 * Builds a text line showing the status result's string form, computed only when invoked.
 */
package gr.dorbeno.sfa.activities.pos.viewmodels

import gr.dorbeno.sfa.data.Result

internal class POSViewModelSendWebRequestClosure3(private val statusResult: Result<*>) : Function0<String> {
    override fun invoke(): String {
        return "got result $statusResult"
    }
}
