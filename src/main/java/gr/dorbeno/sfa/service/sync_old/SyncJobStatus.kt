/*
 * Job states; DownloadJob and ImportJob start as None by default.
 */
package gr.dorbeno.sfa.service.sync_old

enum class SyncJobStatus {
    None,
    Working,
    Error,
    Finished
}
