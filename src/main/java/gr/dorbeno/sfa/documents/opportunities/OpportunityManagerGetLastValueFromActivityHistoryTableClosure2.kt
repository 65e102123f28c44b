/*
 * Yields the captured throwable's message, or an empty string when the message is null.
 */
package gr.dorbeno.sfa.documents.opportunities

internal class OpportunityManagerGetLastValueFromActivityHistoryTableClosure2(private val t: Throwable): () -> String {
    override fun invoke(): String {
        return t.message ?: ""
    }
}
