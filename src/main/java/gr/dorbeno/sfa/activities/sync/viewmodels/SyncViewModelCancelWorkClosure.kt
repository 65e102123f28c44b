/*
 * Implements a suspend block with a CoroutineScope receiver that calls
 * SyncCommunications.clearDownload() and then clearUpload(), in that order, when invoked.
 */
package gr.dorbeno.sfa.activities.sync.viewmodels

import gr.dorbeno.sfa.service.sync.SyncCommunications
import kotlinx.coroutines.CoroutineScope

internal class SyncViewModelCancelWorkClosure : suspend CoroutineScope.() -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        SyncCommunications.clearDownload()
        SyncCommunications.clearUpload()
    }
}
