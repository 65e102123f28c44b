/*
 * Returns the same fixed message on every call, from one shared object.
 */
package gr.dorbeno.sfa.documents.opportunities

internal object OpportunityManagerUpdateHeaderClosure : () -> String {
        override fun invoke() = "Called header"
    }
