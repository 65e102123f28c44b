/*
 * Declares client registration, starting, cancelling, per-job retry and busy-state query for
 * syncing.
 */
package gr.dorbeno.sfa.service

import java.util.UUID

interface SyncService {
    fun register(client: SyncClient)
    fun startSync()
    fun cancelSync()
    fun unregister()
    fun retrySync(id: UUID)
	fun isWorking(): Boolean
}
