/*
 * Marks a sync job that belongs to a group, reached through parent.
 */
package gr.dorbeno.sfa.service.sync

interface SyncChild : SyncJob {
    val parent: SyncGroup
}
