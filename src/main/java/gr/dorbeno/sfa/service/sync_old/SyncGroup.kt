/*
 * A header job that holds a mutable list of child jobs and reports its status from them; besides
 * the children and the finished flag, it stores only error, progress and started.
 */
package gr.dorbeno.sfa.service.sync_old

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class SyncGroup(override val name: String, override val id: UUID = UUID.randomUUID(), val children: MutableList<SyncJob> = ArrayList(), val finished: AtomicBoolean = AtomicBoolean(false)) : SyncJob {
    override var error: Throwable? = null
    override var progress: Int = 0
    override var started: Long = 0

    // Assignments are ignored; the description always stays empty
    override var description: String = ""
        set(value) = Unit

    // Derived from the children's states; assignments are ignored
    override var status: SyncJobStatus
        get() = when {
            // Working takes precedence over Error, so a group with one failed child and one
            // running child reads Working.
            children.count { it.status == SyncJobStatus.Working } > 0 -> SyncJobStatus.Working
            children.count { it.status == SyncJobStatus.Error } > 0 -> SyncJobStatus.Error
            // An empty children list also yields Finished, since 0 == 0.
            children.count { it.status == SyncJobStatus.Finished } == children.size -> SyncJobStatus.Finished
            else -> SyncJobStatus.None
        }
        set(value) = Unit
}
