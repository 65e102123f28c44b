/*
 * Suspend block that passes the listener the computed data set, the handler's original order and
 * the calculation id, all read from the atomic references.
 */
package gr.dorbeno.sfa.documents.utils

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class CommercialPolicyHandlerExecuteClosure2x3(
    private val closure: CommercialPolicyHandlerExecuteClosure2,
    private val dataset: AtomicReference<OrderDataSet?>,
    private val result: AtomicReference<Int?>
) : suspend (CoroutineScope) -> Unit? {
    /**
     * originalOrder must already be set, as a successful ticket does, or this throws. With no
     * listener, nothing runs and the block returns null.
     */
    override suspend fun invoke(scope: CoroutineScope): Unit? =
        closure.listener?.onCommercialPolicyReceived(
            dataset.get() as OrderDataSet,
            closure.handler.originalOrder!!,
            result.get() as Int
        )
}
