/*
 * Controls syncing: client registration, start, cancel, a working check and retry by job id.
 */
package gr.dorbeno.sfa.service.sync_old

import java.util.UUID

interface SyncService {
    fun register(syncClient: SyncClient)
    fun unregister()
    fun startSync()
    fun cancelSync()
    fun isWorking(): Boolean
    fun retrySync(id: UUID)
}
