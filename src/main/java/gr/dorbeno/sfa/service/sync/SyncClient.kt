/*
 * Receives progress rows, error messages and the final outcome of a sync.
 */
package gr.dorbeno.sfa.service.sync

interface SyncClient {
    fun updateProgress(progress: List<SyncProgress>)
    fun showError(error: String)
    fun syncFinished(successful: Boolean)
}
