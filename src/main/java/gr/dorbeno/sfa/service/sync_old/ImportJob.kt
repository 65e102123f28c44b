/*
 * Describes importing one table as a job inside a SyncGroup; it has the same fields as DownloadJob
 * except the page size.
 */
package gr.dorbeno.sfa.service.sync_old

import java.util.UUID

/**
 * The random default id keeps otherwise identical jobs apart under equality.
 */
data class ImportJob(override val name: String,
                     val table: String,
                     override val parent: SyncGroup,
                     override var status: SyncJobStatus = SyncJobStatus.None,
                     override var description: String = "",
                     override var progress: Int = 0,
                     override var error: Throwable? = null,
                     override var started: Long = 0,
                     override val id: UUID = UUID.randomUUID()) : SyncChild
