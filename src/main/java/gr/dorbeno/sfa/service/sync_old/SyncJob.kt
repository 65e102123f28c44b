/*
 * Common state that each sync job or group exposes for progress reporting.
 */
package gr.dorbeno.sfa.service.sync_old

import java.util.UUID

interface SyncJob {
    val name: String
    var status: SyncJobStatus
    var error: Throwable?
    var started: Long
    val id: UUID
    var progress: Int
    var description: String
}
