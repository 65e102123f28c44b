/*
 * Holds one download step of a sync group: its table, page size, and mutable status, progress and
 * error fields.
 */
package gr.dorbeno.sfa.service.sync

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
    override val id: UUID = UUID.randomUUID(),

    ) :
    SyncChild
