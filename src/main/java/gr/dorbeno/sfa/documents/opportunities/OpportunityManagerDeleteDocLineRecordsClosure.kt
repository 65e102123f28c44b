/*
 * Builds a message naming the doc line id given at construction.
 */
package gr.dorbeno.sfa.documents.opportunities

internal class OpportunityManagerDeleteDocLineRecordsClosure(private val docLineId: String) :
    () -> String {
    override fun invoke() = "Delete it $docLineId"
}
