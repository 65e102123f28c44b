/*
 * Lazy text reporting a 500-millisecond wait for a result.
 */
package gr.dorbeno.sfa.documents.utils

internal object CommercialPolicyHandlerExecuteClosure2x1 : () -> String {
    override fun invoke() = "Waiting for result for 500 milliseconds"
}
