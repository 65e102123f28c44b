/*
 * Describes one upload step for a table inside a SyncGroup, with mutable fields tracking its run
 * state.
 */
package gr.dorbeno.sfa.service.sync_old

import java.util.UUID

/**
 * Each instance gets a new random id unless one is passed in, so otherwise identical jobs compare
 * unequal, while copy() keeps the id.
 */
data class UploadJob(
    override val name: String,
    val table: String,
    override val parent: SyncGroup,
    val childTables: List<String> = emptyList(),
    override var status: SyncJobStatus = SyncJobStatus.None,
    override var description: String = "",
    override var progress: Int = 0,
    override var error: Throwable? = null,
    override var started: Long = 0,
    override val id: UUID = UUID.randomUUID()
): SyncChild
