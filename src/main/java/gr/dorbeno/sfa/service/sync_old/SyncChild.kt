package gr.dorbeno.sfa.service.sync_old

/**
 * Parent is nullable here because WorkJob's may be null; the other job classes require a non-null
 * group.
 */
interface SyncChild : SyncJob {
    val parent: SyncGroup?
}
