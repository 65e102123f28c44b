/*
 * Implements the suspend CoroutineScope.() -> Unit function type, and invoking it returns at once.
 */
package gr.dorbeno.sfa.activities.sync.viewmodels

import kotlinx.coroutines.CoroutineScope

internal class SyncViewModelUploadClosure : suspend CoroutineScope.() -> Unit
{
    // Upload does nothing here
    override suspend fun invoke(scope: CoroutineScope)
    {
    }
}
