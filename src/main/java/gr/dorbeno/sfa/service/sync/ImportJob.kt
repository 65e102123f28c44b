/*
 * Holds one import step for a table inside a sync group, with mutable status, progress and error,
 * and a random default id.
 */
package gr.dorbeno.sfa.service.sync

import java.util.UUID

data class ImportJob(
    override val name: String,
    val table: String,
    override val parent: SyncGroup,
    override var status: SyncJobStatus = SyncJobStatus.None,
    override var description: String = "",
    override var progress: Int = 0,
    override var error: Throwable? = null,
    override var started: Long = 0L,
    override val id: UUID = UUID.randomUUID()
) :
    SyncChild
