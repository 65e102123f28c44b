/*
 * Suspend block that forwards a failure's message to the listener's error callback, using "Unknown
 * Error" when the message is null.
 */
package gr.dorbeno.sfa.documents.utils

import kotlinx.coroutines.CoroutineScope

internal class CommercialPolicyHandlerExecuteClosure2x4(
    private val closure: CommercialPolicyHandlerExecuteClosure2,
    private val t: Throwable
) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? =
        closure.listener?.onCommercialPolicyError(t.message ?: "Unknown Error")
}
