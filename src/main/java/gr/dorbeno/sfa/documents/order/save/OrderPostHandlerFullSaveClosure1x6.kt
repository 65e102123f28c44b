/*
 * Builds text that reports the given result in its string form, and does so only when called.
 */
package gr.dorbeno.sfa.documents.order.save

import gr.dorbeno.sfa.data.Result

internal class OrderPostHandlerFullSaveClosure1x6(private val statusResult: Result<*>) : () -> String {
    override fun invoke(): String {
        return "got result $statusResult"
    }
}
