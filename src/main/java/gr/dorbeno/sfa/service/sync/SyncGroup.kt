/*
 * Collects related sync jobs under one header, with an atomic finished flag that several threads
 * can share.
 */
package gr.dorbeno.sfa.service.sync

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class SyncGroup(
    override val name: String,
    override val id: UUID = UUID.randomUUID(),
    val children: MutableList<SyncJob> = mutableListOf(),
    val finished: AtomicBoolean = AtomicBoolean(false)
) : SyncJob {
    // Description and status of a group cannot be assigned; status is derived from the children.
    override var description: String = ""
        set(value) {}
    override var status: SyncJobStatus
        get() {
            // Working outranks Error, which outranks Finished: children Finished, Error and
            // Working give Working; children Finished and Error give Error.
            val working = children.count { it.status == SyncJobStatus.Working }
            if (working > 0) return SyncJobStatus.Working
            val errors = children.count { it.status == SyncJobStatus.Error }
            if (errors > 0) return SyncJobStatus.Error
            val finished = children.count { it.status == SyncJobStatus.Finished }
            // An empty group reports Finished because zero equals children.size, while a single
            // None child among Finished ones gives None.
            return if (finished == children.size) SyncJobStatus.Finished else SyncJobStatus.None
        }
        set(value) {}
    override var progress: Int = 0
    override var error: Throwable? = null
    override var started: Long = 0
}
