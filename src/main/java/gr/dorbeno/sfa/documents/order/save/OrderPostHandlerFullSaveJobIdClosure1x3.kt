/*
 * Returns the captured job id as a decimal string.
 */
package gr.dorbeno.sfa.documents.order.save

internal class OrderPostHandlerFullSaveJobIdClosure1x3(private val jobId: Int) : () -> String {
    override fun invoke(): String = jobId.toString()
}
