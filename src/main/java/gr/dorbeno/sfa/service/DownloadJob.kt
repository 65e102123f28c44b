/*
 * Describes one sync job that downloads a table in pages of pageSize under a SyncGroup, with
 * mutable status, error, progress and start time, and a random id.
 */
package gr.dorbeno.sfa.service

import java.util.UUID

data class DownloadJob(
    override val name: String,
    val table: String,
    val pageSize: Int,
    override val parent: SyncGroup,
    override var status: SyncJobStatus = SyncJobStatus.None,
    override var error: Throwable? = null,
    override var description: String = "",
    override var progress: Int = 0,
    override var started: Long = 0L,
    override val id: UUID = UUID.randomUUID()
) : SyncChild
