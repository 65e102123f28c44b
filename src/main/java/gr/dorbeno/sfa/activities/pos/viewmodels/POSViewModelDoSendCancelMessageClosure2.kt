/*
 * Builds a text line naming the job id, computed only when invoked.
 */
package gr.dorbeno.sfa.activities.pos.viewmodels

internal class POSViewModelDoSendCancelMessageClosure2(private val jobId: Int) : Function0<String> {
    override fun invoke(): String {
        return "Job Id :$jobId"
    }
}
