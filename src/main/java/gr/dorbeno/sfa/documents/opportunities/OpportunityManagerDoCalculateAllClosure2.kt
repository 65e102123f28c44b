/*
 * Refreshes the given manager's adapter when run as a suspending coroutine body; the scope
 * argument is not used.
 */
package gr.dorbeno.sfa.documents.opportunities

import kotlinx.coroutines.CoroutineScope

internal class OpportunityManagerDoCalculateAllClosure2(private val manager: OpportunityManager) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.adapter.refresh()
    }
}
