package gr.dorbeno.sfa.service.sync_old

/**
 * Parent is nullable here although both job classes require a non-null group.
 */
interface SyncChild : SyncJob {
    val parent: SyncGroup?
}
