/*
 * Runs as a suspending coroutine body that hands the Int in the shared AtomicReference to the
 * manager's updateHeader.
 */
package gr.dorbeno.sfa.documents.opportunities

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class OpportunityManagerDoCalculateAllClosure3(
    private val manager: OpportunityManager,
    private val valueDecs: AtomicReference<Int?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The reference must hold a non-null value when this runs, or !! throws.
        manager.updateHeader(valueDecs.get()!!)
    }
}
