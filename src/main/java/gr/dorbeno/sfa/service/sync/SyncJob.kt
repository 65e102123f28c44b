/*
 * Shared contract for sync steps and groups: an identity plus mutable status, progress and error.
 */
package gr.dorbeno.sfa.service.sync

import java.util.UUID

interface SyncJob {
    val id: UUID
    val name: String
    var status: SyncJobStatus
    var description: String
    var progress: Int
    var error: Throwable?
    var started: Long
}
