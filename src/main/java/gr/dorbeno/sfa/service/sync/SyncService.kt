/*
 * Interface for starting, cancelling and retrying sync jobs and attaching a client.
 */
package gr.dorbeno.sfa.service.sync

import java.util.UUID

interface SyncService {
   fun isWorking(): Boolean
   fun startSync()
   fun cancelSync()
   fun register(client: SyncClient)
   fun retrySync(id: UUID)
   fun unregister()

}
