/*
 * Implements a suspend block with a CoroutineScope receiver that only calls
 * SyncCommunications.cancel() when invoked.
 */
package gr.dorbeno.sfa.activities.sync.viewmodels

import gr.dorbeno.sfa.service.sync.SyncCommunications
import kotlinx.coroutines.CoroutineScope

internal class SyncViewModelCancelClosure : suspend CoroutineScope.() -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        SyncCommunications.cancel()
    }
}
