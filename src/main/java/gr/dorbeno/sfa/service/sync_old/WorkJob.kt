/*
 * Describes a sync step that runs a custom suspend command, with an optional SyncGroup parent.
 */
package gr.dorbeno.sfa.service.sync_old

import java.util.UUID

/**
 * The command runs with this job as its receiver, so it can set its own status, description and
 * progress.
 */
data class WorkJob(
    override val name: String,
    val command: suspend WorkJob.() -> Unit,
    override val parent: SyncGroup? = null,
    override var status: SyncJobStatus = SyncJobStatus.None,
    override var description: String = "",
    override var progress: Int = 0,
    override var error: Throwable? = null,
    override var started: Long = 0,
    override val id: UUID = UUID.randomUUID()
): SyncChild
