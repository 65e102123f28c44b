package gr.dorbeno.sfa.activities.sync.model

/**
 * The parentIdx field is nullable and childCount is a plain count, and both sit beside the same id
 * pair used by SyncProgress.
 */
data class SyncProgressData(val sectionId: String, val entityId: String?, val text: String, val status: SyncProgress.Status, val error: Throwable?, val duration: Long, val fullError: Boolean, val expanded: Boolean, val childCount: Int, val parentIdx: Int?)
