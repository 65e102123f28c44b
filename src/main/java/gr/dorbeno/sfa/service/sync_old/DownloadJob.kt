/*
 * Describes the download of one table as a job inside a SyncGroup, with a page size; its state
 * fields are vars so they can be updated in place.
 */
package gr.dorbeno.sfa.service.sync_old

import java.util.UUID

/**
 * The random default id keeps otherwise identical jobs unequal under data-class equality.
 */
data class DownloadJob(override val name: String,
                       val table: String,
                       val pageSize: Int,
                       override val parent: SyncGroup,
                       override var status: SyncJobStatus = SyncJobStatus.None,
                       override var error: Throwable? = null,
                       override var description: String = "",
                       override var progress: Int = 0,
                       override var started: Long = 0,
                       override val id: UUID = UUID.randomUUID()) : SyncChild
