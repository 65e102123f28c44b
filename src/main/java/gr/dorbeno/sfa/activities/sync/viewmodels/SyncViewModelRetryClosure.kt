/*
 * Implements a suspend block with a CoroutineScope receiver that passes its stored section id and
 * entity id to SyncCommunications.retry() when invoked.
 */
package gr.dorbeno.sfa.activities.sync.viewmodels

import gr.dorbeno.sfa.service.sync.SyncCommunications
import kotlinx.coroutines.CoroutineScope

internal class SyncViewModelRetryClosure(
    private val sectionId: String,
    private val entityId: String?
) : suspend CoroutineScope.() -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        SyncCommunications.retry(sectionId, entityId)
    }
}
