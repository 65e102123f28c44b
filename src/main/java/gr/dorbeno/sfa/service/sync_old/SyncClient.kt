/*
 * Callbacks through which a sync reports errors, progress snapshots and completion.
 */
package gr.dorbeno.sfa.service.sync_old

interface SyncClient {
    fun showError(error: String)
    fun updateProgress(progress: List<SyncProgress>)
    fun syncFinished(successful: Boolean)
}
