/*
 * Lazy text reporting the status result it was built with.
 */
package gr.dorbeno.sfa.documents.utils

import gr.dorbeno.sfa.data.Result

internal class CommercialPolicyHandlerExecuteClosure2x2(private val statusResult: Result<*>) : () -> String {
    override fun invoke() = "got result $statusResult"
}
